package com.android.tools.lightbuild.internal.api.dsl

/** A dependency on another module of the workspace, by its module reference. */
data class ModuleDependency(val id: String)

/** A Maven dependency, by its `group:artifact:version` coordinate. */
data class MavenDependency(val id: String)

/** Symbol processors, as Maven coordinates and module references. */
interface KspDependenciesConfig {
  val module: List<ModuleDependency>
  val maven: List<MavenDependency>
}

/** A test suite of a module, with its own dependencies and symbol processors. */
interface TestSuiteConfig {
  val name: String
  val dependencies: DependenciesConfig?
  val kspProcessors: KspDependenciesConfig?
}
