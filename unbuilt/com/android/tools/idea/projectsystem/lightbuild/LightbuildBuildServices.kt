/*
 * Serves the file-preview build token for Light Build targets. Compile status comes from the
 * project system's last build result, and builds go to ProjectTaskManager for the targets'
 * modules.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.intellij.task.ProjectTaskManager

/**
 * Implementation of the [BuildSystemFilePreviewServices.BuildServices] token that supports the project system backed by the light build.
 */
class LightbuildBuildServices : BuildSystemFilePreviewServices.BuildServices<LightbuildBuildTargetReference> {

  override fun getLastCompileStatus(buildTarget: LightbuildBuildTargetReference): ProjectSystemBuildManager.BuildStatus {
    return buildTarget.project.getProjectSystem().buildManager.lastBuildResult.status
  }

  override fun buildArtifacts(buildTargets: Collection<LightbuildBuildTargetReference>) {
    // Disposed modules are dropped and duplicates removed, so several targets on one module build
    // it once, and an empty list skips the build.
    val modulesToBuild = buildTargets.mapNotNull { it.moduleIfNotDisposed }.distinct()
    if (modulesToBuild.isEmpty()) return
    // The first module's project serves the whole build request.
    val project = modulesToBuild.first().project

    ProjectTaskManager.getInstance(project).build(*modulesToBuild.toTypedArray())
  }
}
