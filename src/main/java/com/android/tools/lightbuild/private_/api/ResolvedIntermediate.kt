/*
 * Pairs a name with a list of paths; targets list these as intermediates.
 */
package com.android.tools.lightbuild.private_.api

import java.nio.file.Path

public class ResolvedIntermediate(
  public val name: String,
  public val paths: List<Path>,
)
