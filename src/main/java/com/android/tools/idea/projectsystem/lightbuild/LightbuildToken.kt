package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.Token

/** A token of the Lightbuild project system: it applies to [LightbuildProjectSystem] only. */
interface LightbuildToken : Token {
  override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean = projectSystem is LightbuildProjectSystem
}
