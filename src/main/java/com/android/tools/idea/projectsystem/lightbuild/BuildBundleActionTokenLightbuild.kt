/*
 * Builds Android App Bundles for Lightbuild projects by picking bundle tasks from the synced
 * module model, running them through the project's invocation service and reporting the outcome in
 * IDE notifications. Each entry point reads the project system's sync info again and quietly does
 * nothing when the project is not Lightbuild or has no sync info. The signed path first looks for
 * an uncommented signing entry in Lightbuild config files at the project base and at each
 * source-set module root, then collects only release tasks. The unsigned path prefers debug tasks.
 * Output paths gathered while choosing tasks are listed once the build promise resolves with
 * success.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.BuildBundleActionToken
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.task.TaskRunnerResults
import java.io.File
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.TaskInfo

/**
 * [BuildBundleActionToken] implementation for the Lightbuild projects.
 */
class BuildBundleActionTokenLightbuild : BuildBundleActionToken<LightbuildProjectSystem>, LightbuildToken {

  /**
   * True when at least one synced source-set module has Android app platform info; false when the
   * project is not Lightbuild or has no sync info.
   */
  fun isAppModulePresent(project: Project): Boolean {
    val projectSystem = project.getProjectSystem() as? LightbuildProjectSystem ?: return false
    val syncInfo = projectSystem.syncInfo ?: return false
    return syncInfo.modules.any { it is SourceSetModuleInfo && it.platformInfo is AndroidPlatformInfo.AppModuleInfo }
  }

  fun buildBundle(project: Project) {
    executeBundleBuild(project, releaseOnly = false)
  }

  fun buildSignedBundle(project: Project) {
    val projectSystem = project.getProjectSystem() as? LightbuildProjectSystem ?: return
    val syncInfo = projectSystem.syncInfo ?: return
    // The signing check runs before task selection, so a project with neither a signing config nor
    // a release task gets only the signing error.
    if (!hasSigningConfig(project, syncInfo)) {
      showMissingSigningErrorNotification(project)
      return
    }
    executeBundleBuild(project, releaseOnly = true)
  }

  private fun executeBundleBuild(project: Project, releaseOnly: Boolean) {
    val projectSystem = project.getProjectSystem() as? LightbuildProjectSystem ?: return
    val syncInfo = projectSystem.syncInfo ?: return

    val tasksToExecute = mutableListOf<TaskInfo>()
    val outputPaths = mutableListOf<String>()

    syncInfo.modules.forEach { module ->
      if (module is SourceSetModuleInfo && module.platformInfo is AndroidPlatformInfo.AppModuleInfo) {
        // Example: for tasks "app-debug.aab" and "app-release.aab", releaseOnly picks
        // "app-release.aab" and otherwise "app-debug.aab".
        val tasks = if (releaseOnly) {
          module.taskInfoList.filter { isReleaseBundleTask(it.task) }
        } else {
          // Prefer debug bundle tasks; fall back to any bundle task when none exist.
          val debugTasks = module.taskInfoList.filter { isDebugBundleTask(it.task) }
          // Because isDebugBundleTask accepts any .aab name without "release", this fallback only
          // matters when every .aab name contains "release". For example, with only
          // "app-release.aab", the debug filter is empty and the fallback picks it.
          if (debugTasks.isNotEmpty()) {
            debugTasks
          } else {
            module.taskInfoList.filter { isBundleTask(it.task) }
          }
        }
        tasks.forEach { task ->
          tasksToExecute.add(task)
          // Tasks with no output file path still run but are not listed in the success message.
          task.outputFilePath?.let { outputPaths.add(it.path) }
        }
      }
    }

    // The list is empty when there are no app modules or when no app module has a matching task.
    if (tasksToExecute.isEmpty()) {
      showMissingTaskErrorNotification(project, releaseOnly)
      return
    }

    val invocationService = project.service<LightbuildInvocationService>()
    val promiseResult = invocationService.execute(ExecutionMode.BUILD, tasksToExecute)

    // Only a SUCCESS result produces a notification; other results are not reported here.
    promiseResult.then { result ->
      if (result == TaskRunnerResults.SUCCESS) {
        showSuccessNotification(project, outputPaths, releaseOnly)
      }
    }
  }

  private fun isBundleTask(taskName: String): Boolean {
    val lower = taskName.lowercase()
    return lower.endsWith(".aab")
  }

  private fun isDebugBundleTask(taskName: String): Boolean {
    val lower = taskName.lowercase()
    // Matching is case-insensitive. "bundleDebug.aab" and "bundle.aab" match, "bundleRelease.aab"
    // does not, and "debugRelease.aab" matches because it contains "debug".
    return lower.endsWith(".aab") && (lower.contains("debug") || !lower.contains("release"))
  }

  private fun isReleaseBundleTask(taskName: String): Boolean {
    val lower = taskName.lowercase()
    // A name containing both "debug" and "release" passes this filter as well as the debug one.
    return lower.endsWith(".aab") && lower.contains("release")
  }

  private fun hasSigningConfig(project: Project, syncInfo: SyncInfo): Boolean {
    val basePath = project.basePath
    // A set is used so that candidates with equal paths, such as a module root that equals the
    // base path, are read only once.
    val rootFiles = mutableSetOf<File>()
    if (basePath != null) {
      rootFiles.add(File(basePath, "lightbuild.yaml"))
      rootFiles.add(File(basePath, "module.lightbuild"))
    }
    syncInfo.modules.forEach { module ->
      if (module is SourceSetModuleInfo) {
        rootFiles.add(File(module.root, "lightbuild.yaml"))
        rootFiles.add(File(module.root, "module.lightbuild"))
      }
    }
    // Stops at the first file that holds a signing entry.
    return rootFiles.any { containsSigningConfig(it) }
  }

  private fun containsSigningConfig(file: File): Boolean {
    // A file that the local file system lookup cannot find counts as having no signing config.
    val vf = LocalFileSystem.getInstance().findFileByIoFile(file) ?: return false
    return try {
      vf.inputStream.bufferedReader().useLines { lines ->
        // Commented-out lines do not count as a signing configuration.
        lines.any { line ->
          val trimmed = line.trim()
          // This is a text check, not YAML parsing: any uncommented line containing "signing:"
          // counts, at any nesting level and under any key.
          !trimmed.startsWith("#") && trimmed.contains("signing:")
        }
      }
    } catch (e: Exception) {
      // Any read failure is treated as no signing config, so the build is not started.
      false
    }
  }

  private fun showMissingSigningErrorNotification(project: Project) {
    val content = "No signing configuration found in lightbuild.yaml (under 'packaging.release.signing'). Please configure your signing settings in lightbuild.yaml before generating a signed App Bundle."
    NotificationGroupManager.getInstance()
            .getNotificationGroup("Lightbuild Validation")
            .createNotification("Signing Configuration Missing", content, NotificationType.ERROR)
            .notify(project)
  }

  private fun showMissingTaskErrorNotification(project: Project, releaseOnly: Boolean) {
    val title = if (releaseOnly) "Build Signed App Bundle" else "Build App Bundle(s)"
    val content = if (releaseOnly) "No release App Bundle task found in project configuration." else "No App Bundle task found in project configuration."
    NotificationGroupManager.getInstance()
            .getNotificationGroup("Lightbuild Validation")
            .createNotification(title, content, NotificationType.ERROR)
            .notify(project)
  }

  private fun showSuccessNotification(project: Project, outputPaths: List<String>, releaseOnly: Boolean) {
    val title = if (releaseOnly) "Build Signed App Bundle" else "Build App Bundle(s)"
    val message = if (outputPaths.isNotEmpty()) {
      "App Bundle(s) generated successfully:\n" + outputPaths.joinToString("\n")
    } else {
      "App Bundle(s) generated successfully."
    }
    NotificationGroupManager.getInstance()
            .getNotificationGroup("Lightbuild Validation")
            .createNotification(title, message, NotificationType.INFORMATION)
            .notify(project)
  }

  /**
   * The explicit super<LightbuildToken> selects LightbuildToken's implementation of isApplicable.
   */
  override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean = super<LightbuildToken>.isApplicable(projectSystem)
}
