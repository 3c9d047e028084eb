package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.AndroidProjectSystemProvider
import com.intellij.openapi.project.Project
import java.io.File

/** Gives a [LightbuildProjectSystem] to Lightbuild workspaces while Lightbuild support is enabled. */
class LightbuildProjectSystemProvider : AndroidProjectSystemProvider {
  override fun isApplicable(project: Project): Boolean =
    StudioFlags.LIGHTBUILD_ENABLE.get() && LightbuildProjectSystemProviderUtils.isProjectApplicable(project)

  override fun projectSystemFactory(project: Project): AndroidProjectSystem = LightbuildProjectSystem(project)
}

object LightbuildProjectSystemProviderUtils {
  const val PROJECT_CONFIG_FILE = "project.lightbuild.yaml"

  /** Whether the project's base directory holds a Lightbuild workspace config. */
  fun isProjectApplicable(project: Project): Boolean =
    project.basePath?.let { File(it, PROJECT_CONFIG_FILE).isFile } ?: false
}
