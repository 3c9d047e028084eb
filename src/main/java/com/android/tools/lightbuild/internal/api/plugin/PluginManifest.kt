package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/** The content of a `META-INF/lightbuild/plugin.yaml` or `feature.yaml`. */
@Serializable
data class PluginManifest(
  val plugin: PluginMetadata? = null,
  val feature: FeatureMetadata? = null,
)

/** A platform plugin: the platform it serves and one capability per module type. */
@Serializable
data class PluginMetadata(
  val id: String,
  val capabilities: PlatformCapabilities,
  val dependencies: List<PluginDependency> = emptyList(),
  val sourceSetTypes: List<SourceSetType> = emptyList(),
)

@Serializable
data class PlatformCapabilities(
  val platform: String,
  val types: List<Map<String, CapabilityType>> = emptyList(),
)

/** A feature plugin that a platform plugin always applies. */
@Serializable
data class PluginDependency(val id: String)

/** A feature plugin; it contributes through its `default` type. */
@Serializable
data class FeatureMetadata(
  val id: String,
  val capabilities: FeatureCapabilities = FeatureCapabilities(),
  val sourceSetTypes: List<SourceSetType> = emptyList(),
)

@Serializable
data class FeatureCapabilities(val types: Map<String, FeatureCapabilityType> = emptyMap())

/** The source folders a feature adds, and the platform source sets (`platform.type`) it adds them to. */
@Serializable
data class FeatureSources(
  val sourceSetName: String? = null,
  val addToPlatformSourceSet: List<String> = emptyList(),
)

/** A kind of source set, with the folders under `src/<source set>/`. */
@Serializable
data class SourceSetType(val name: String, val folders: List<SourceSetFolder> = emptyList())

@Serializable
data class SourceSetFolder(val name: String, val description: String)
