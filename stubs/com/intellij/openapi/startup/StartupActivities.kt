// Stand-in for the host IDE's project startup; not the real IntelliJ platform startup manager.
package com.intellij.openapi.startup

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The host's part once a project is open. */
object StartupActivities {
  /** The extension point that plug-ins register their [ProjectActivity] classes on (`postStartupActivity`). */
  val POST_STARTUP_ACTIVITY = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")

  /** Runs each registered post-startup activity on [project], in order, in a coroutine off the EDT. */
  fun runPostStartupActivities(project: Project): Job = CoroutineScope(Dispatchers.Default).launch {
    POST_STARTUP_ACTIVITY.extensionList.forEach { it.execute(project) }
  }
}
