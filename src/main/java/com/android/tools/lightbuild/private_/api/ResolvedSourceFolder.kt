/*
 * Pairs a source-set folder's configuration with the resolved plugin it came from.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.plugin.SourceSetFolder

public class ResolvedSourceFolder(
  public val config: SourceSetFolder,
  public val originatingPlugin: ResolvedPlugin,
)
