/*
 * Gathers what was resolved for one build target: its Target config, an optional absolute output
 * file, and its applicable source sets, outputs and intermediates.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.plugin.Target

import java.nio.file.Path

public class ResolvedTarget(
  public val name: String,
  public val simpleName: String,
  public val config: Target,
  public val absoluteOutputFile: Path?,
  public val applicableSourceSets: List<ResolvedSourceSet>,
  public val outputs: List<ResolvedOutput>,
  public val intermediates: List<ResolvedIntermediate>,
)
