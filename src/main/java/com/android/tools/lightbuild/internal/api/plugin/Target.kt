package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * What a module type builds. Output and intermediate locations are module-relative templates
 * where `{module}`, `{output}`, `{profile}` and `{extension}` are replaced.
 */
@Serializable
data class Target(
  val isTest: Boolean = false,
  val sourceSets: Map<String, TargetSourceSet> = emptyMap(),
  val outputs: Map<String, TargetOutput> = emptyMap(),
  val packaging: Map<String, PackagingProfile> = emptyMap(),
  val outputLocation: String = "",
  val intermediates: Map<String, TargetIntermediate> = emptyMap(),
  val dependencies: Map<String, TargetDependencyScope?> = emptyMap(),
)

/** A source set of a target, by its source set type name. */
@Serializable
data class TargetSourceSet(val type: String)

@Serializable
data class TargetOutput(
  val outputLocation: String? = null,
  val extensionName: String? = null,
  val description: String? = null,
)

/** A packaging profile (such as debug or release); its settings come from the module config. */
@Serializable
class PackagingProfile

@Serializable
data class TargetIntermediate(val locations: List<String> = emptyList())

/** A dependency scope of a target; an exported scope is visible to dependents. */
@Serializable
data class TargetDependencyScope(val exported: Boolean = false)
