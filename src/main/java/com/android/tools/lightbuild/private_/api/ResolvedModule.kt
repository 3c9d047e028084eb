package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata

import java.nio.file.Path

/** Resolved module containing its resolved features and targets. */
public open class ResolvedModule(
  public val name: String,
  public val modulePath: Path,
  public val config: ModuleConfig,
  public val rawConfig: Map<String, Any?>,
  public val platformPlugin: PluginMetadata,
  public val resolvedFeatures: List<FeatureMetadata>,
  public val resolvedTargets: List<ResolvedTarget>,
  public val localModuleDependencies: List<String>,
  public val dependencyExtractors: List<DependencyExtractor>
)
