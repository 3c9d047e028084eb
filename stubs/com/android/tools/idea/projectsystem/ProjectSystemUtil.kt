// Stand-in for the host IDE's project system lookup; not the real IDE ProjectSystemUtil.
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

object ProjectSystemUtil {
  @JvmStatic
  fun getProjectSystem(project: Project): AndroidProjectSystem = project.service<ProjectSystemHolder>().projectSystem
}

fun Project.getProjectSystem(): AndroidProjectSystem = ProjectSystemUtil.getProjectSystem(this)
