package com.android.tools.ndk

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbModeTask
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.cidr.lang.workspace.RunAfterOCWorkspaceIsInitialized

/**
 * Works around the long-running `OCInitialTablesBuildingActivity`: once the OC workspace is
 * initialized, a dumb mode task is queued for the project and `OCInitialTablesBuildingActivity`
 * is unregistered from the `cidr.projectModel.runAfterOCWorkspaceIsLoaded` extension point.
 */
class HotfixForOCInitialTablesBuildingActivity : RunAfterOCWorkspaceIsInitialized {
  /**
   * Runs once the OC workspace is initialized. The warning makes the replacement of
   * OCInitialTablesBuildingActivity visible in the log.
   */
  override fun runActivity(project: Project) {
    Logger
      .getInstance(HotfixForOCInitialTablesBuildingActivity::class.java)
      .warn("Overriding OCInitialTablesBuildingActivity with HotfixForOCInitialTablesBuildingActivity")

    // Queue a dumb mode task for the project.
    DumbService.getInstance(project).queueTask(object : DumbModeTask() {
      // The body does nothing, so the task has an effect only by being queued.
      override fun performInDumbMode(indicator: ProgressIndicator) {
      }
    })

    // Unregister OCInitialTablesBuildingActivity, keeping every other extension.
    application
      .extensionArea
      .getExtensionPoint<Any>("cidr.projectModel.runAfterOCWorkspaceIsLoaded")
      .unregisterExtensions({ className, adapter -> className != "com.jetbrains.cidr.lang.symbols.symtable.building.OCInitialTablesBuildingActivity" }, true)
  }
}
