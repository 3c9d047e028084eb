/*
 * Groups a source set's platform, name, location, resolved folders and type configuration; targets
 * reference the ones that apply to them.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.plugin.SourceSetType

public class ResolvedSourceSet(
  public val platform: String,
  public val name: String,
  public val location: String,
  public val folders: List<ResolvedSourceFolder>,
  public val config: SourceSetType
)
