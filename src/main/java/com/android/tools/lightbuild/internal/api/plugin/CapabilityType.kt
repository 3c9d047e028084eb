/*
 * Serializable record of a capability: its implementation class name, targets keyed by name and an
 * optional dependency extractor class name.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * The defaults let serialized input leave out targets and the extractor class.
 */
@Serializable
data class CapabilityType(
  val implementationClass: String,
  val targets: Map<String, Target> = emptyMap(),
  val dependencyExtractorClass: String? = null,
)
