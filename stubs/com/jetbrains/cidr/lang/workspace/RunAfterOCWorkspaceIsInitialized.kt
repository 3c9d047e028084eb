// Stand-in for the C/C++ language host's RunAfterOCWorkspaceIsInitialized; not the real host interface.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project

/** An activity that the host runs once a project's OC workspace is initialised. */
interface RunAfterOCWorkspaceIsInitialized {
  suspend fun runActivitySuspend(project: Project) {
    runActivity(project)
  }

  fun runActivity(project: Project)
}
