package com.android.tools.lightbuild.private_.api

/**
 * A module's lockfile (`resolved.deps`): every resolved Maven artifact once, and per source set
 * the references to them and to other modules, with their compile and runtime flags.
 */
public data class ModuleLock(
  val dependencies: List<DependencyDef>,
  val sourceSets: Map<String, List<DependencyRef>>,
)

/** A resolved Maven artifact, `group:artifact` without version, and the ids it depends on. */
public data class DependencyDef(
  val id: String,
  val requestedVersion: String?,
  val resolvedVersion: String?,
  val transitiveDependencies: List<String> = emptyList(),
  val artifacts: List<DependencyArtifact> = emptyList(),
)

/** A file of an artifact: where it came from, its sha256, and its place in the [LumeCache]. */
public data class DependencyArtifact(
  val url: String?,
  val sha256: String?,
  val cachePath: String?,
  /** The folder an .aar is extracted to, relative to the cache. */
  val extracted: String? = null,
)

/** The artifact's main file (its jar or aar). */
public fun DependencyDef.getPrimaryArtifact(): DependencyArtifact? = artifacts.firstOrNull()
