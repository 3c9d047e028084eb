package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.plugin.PackagingProfile

/** A packaging profile of a target, by name. */
public class ResolvedPackagingProfile(
  public val name: String,
  public val profile: PackagingProfile,
)
