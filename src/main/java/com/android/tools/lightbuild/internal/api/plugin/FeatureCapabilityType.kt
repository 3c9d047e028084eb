package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * @param implementationClass the name of the feature implementation class
 * @param sources the sources of this feature, if any
 * @param dependencyExtractorClass the name of the dependency extractor class used by this feature, if any
*/
@Serializable
data class FeatureCapabilityType(
  val implementationClass: String,
  val sources: FeatureSources? = null,
  val dependencyExtractorClass: String? = null,
)
