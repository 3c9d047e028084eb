package com.android.tools.lightbuild.internal.api.dsl

/** The typed part of a module's lightbuild.yaml: which platform plugin and features it applies. */
data class ModuleConfig(
  val platform: String,
  val type: String,
  val optionalFeatures: List<String> = emptyList(),
)
