/*
 * Finds Android app source-set modules in the Lightbuild sync data, picks each module's APK tasks
 * (preferring debug-like ones) and runs them all in one build through LightbuildInvocationService.
 * On success it shows a notification listing whatever output paths were known. isAppModulePresent
 * applies the same module test as buildApk. Both quietly do nothing when the project system is not
 * Lightbuild or has no sync info.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.BuildApkActionToken
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import java.io.File
import org.jetbrains.concurrency.Promise
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.TaskInfo

/**
 * [BuildApkActionToken] implementation for [LightbuildProjectSystem].
 */
class BuildApkActionTokenLightbuild :
  LightbuildToken,
  BuildApkActionToken<LightbuildProjectSystem> {

  override fun isAppModulePresent(project: Project): Boolean {
    val system = project.getProjectSystem() as? LightbuildProjectSystem ?: return false
    val syncInfo = system.syncInfo ?: return false
    // True as soon as one module is a source set whose platform info is an app module; false for
    // an empty module list.
    return syncInfo.modules.any { module ->
      module is SourceSetModuleInfo && module.platformInfo is AndroidPlatformInfo.AppModuleInfo
    }
  }

  override fun buildApk(project: Project) {
    val system = project.getProjectSystem() as? LightbuildProjectSystem ?: return
    val syncInfo = system.syncInfo ?: return

    // Gather tasks and output paths
    val apkTasks = mutableListOf<TaskInfo>()
    val apkOutputPaths = mutableListOf<String>()

    syncInfo.modules.forEach { module ->
      if (module is SourceSetModuleInfo && module.platformInfo is AndroidPlatformInfo.AppModuleInfo) {
        // Try debug tasks first
        val debugTasks = module.taskInfoList.filter { isDebugApkTask(it.task) }
        // The fallback is decided per module, so a module with no debug-like task contributes
        // every ".apk" task it has, including release ones.
        val selectedTasks = debugTasks.ifEmpty {
          // Fallback to any APK task
          module.taskInfoList.filter { isApkTask(it.task) }
        }

        selectedTasks.forEach { task ->
          apkTasks.add(task)

          // Collect output file paths if available
          task.outputFilePath?.let { file: File ->
            apkOutputPaths.add(file.path)
          }
        }
      }
    }

    // With no matching task nothing runs and no notification appears.
    if (apkTasks.isEmpty()) {
      // Nothing to build
      return
    }

    // Execute the build
    val invocationService = project.service<LightbuildInvocationService>()
    val resultPromise: Promise<ProjectTaskRunner.Result> = invocationService.execute(ExecutionMode.BUILD, apkTasks)

    // Only an exact SUCCESS result notifies; any other result shows nothing.
    resultPromise.then { result ->
      if (result == TaskRunnerResults.SUCCESS) {
        // Notify with APK paths if known
        showSuccessNotification(project, apkOutputPaths)
      }
    }
  }

  private fun isApkTask(taskName: String): Boolean {
    val lower = taskName.lowercase()
    return lower.endsWith(".apk")
  }

  /**
   * Case-insensitive, so "App-Debug.APK" and "app.apk" match, while "app-release.apk" does not;
   * "app-debug-release.apk" matches because it contains "debug".
   */
  private fun isDebugApkTask(taskName: String): Boolean {
    val lower = taskName.lowercase()
    return lower.endsWith(".apk") && (lower.contains("debug") || !lower.contains("release"))
  }

  private fun showSuccessNotification(project: Project, apkOutputPaths: List<String>) {
    val group: NotificationGroup = NotificationGroupManager.getInstance()
      .getNotificationGroup("Lightbuild Validation")
    val message = if (apkOutputPaths.isNotEmpty()) {
      "APK(s) generated successfully:\n" + apkOutputPaths.joinToString("\n")
    } else {
      "APK(s) generated successfully."
    }
    group.createNotification("Build APK", message, NotificationType.INFORMATION).notify(project)
  }
}
