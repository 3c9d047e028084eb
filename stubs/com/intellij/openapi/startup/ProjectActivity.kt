// Stand-in for the host IDE's ProjectActivity; not the real IntelliJ platform interface.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

/** Run by the host once a project is opened. */
interface ProjectActivity {
  suspend fun execute(project: Project)
}
