/*
 * Holds a declared dependency's id and its three flags. When turning these into lock flags,
 * LockfileUpdater lets exported win over compile, and treats an id without a colon as a module
 * reference.
 */
package com.android.tools.lightbuild.internal.api

/** A dependency as declared in a module's config, before resolution. */
sealed interface RawDependency {
  val id: String
  val compile: Boolean
  val runtime: Boolean
  val exported: Boolean
}

data class RawMavenDependency(
  override val id: String,
  override val compile: Boolean,
  override val runtime: Boolean,
  override val exported: Boolean,
) : RawDependency

data class RawModuleDependency(
  override val id: String,
  override val compile: Boolean,
  override val runtime: Boolean,
  override val exported: Boolean,
) : RawDependency
