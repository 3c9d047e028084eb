/*
 * Holds a configuration's dependencies as two read-only lists, one of module dependencies and one
 * of Maven dependencies.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface DependenciesConfig {
  val module: List<ModuleDependency>
  val maven: List<MavenDependency>
}
