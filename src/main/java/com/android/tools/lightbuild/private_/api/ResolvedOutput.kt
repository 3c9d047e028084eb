/*
 * Describes one target output; only its packaging profile may be null.
 */
package com.android.tools.lightbuild.private_.api

public class ResolvedOutput(
  public val name: String,
  public val description: String,
  public val extensionName: String,
  public val packagingProfile: ResolvedPackagingProfile?,
  public val outputLocation: String,
)
