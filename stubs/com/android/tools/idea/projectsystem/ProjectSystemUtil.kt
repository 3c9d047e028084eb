// Stand-in for the host IDE's project system lookup; not the real IDE ProjectSystemUtil file.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Picks, once per project, the first registered provider that applies to the project. */
internal class ProjectSystemHolder(project: Project) {
  val projectSystem: AndroidProjectSystem by lazy {
    AndroidProjectSystemProvider.EP_NAME.extensionList.firstOrNull { it.isApplicable(project) }?.projectSystemFactory(project)
      ?: NoProjectSystem
  }

  /** The project system of a project that no provider applies to. */
  private object NoProjectSystem : AndroidProjectSystem {
    override fun getSyncManager(): ProjectSystemSyncManager = throw UnsupportedOperationException("No project system applies")
  }
}

fun Project.getProjectSystem(): AndroidProjectSystem = service<ProjectSystemHolder>().projectSystem
