package com.android.tools.idea.projectsystem.lightbuild.example

import com.android.tools.idea.projectsystem.BuildApkActionToken
import com.android.tools.idea.projectsystem.BuildBundleActionToken
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.BuildBundleActionTokenLightbuild
import com.android.tools.idea.projectsystem.lightbuild.example.ExampleHost.relative
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.project.Project
import java.io.File

/** Opens and syncs a copy of the sample; [edit] changes the copy first, as a user would. */
private fun openSynced(sample: File, edit: (File) -> Unit = {}): Project {
  val project = ExampleHost.openSampleProject(sample)
  edit(ExampleHost.workspace)
  val result = project.getProjectSystem().getSyncManager().requestSyncProject(ProjectSystemSyncManager.SyncReason.USER_REQUEST).get()
  println("== Sync: $result")
  return project
}

/** Runs one Build menu action and prints the notifications it showed; the binary's lines come through the host's log. */
private fun menuAction(name: String, action: () -> Unit) {
  println("== $name")
  val notifications = NotificationGroupManager.getInstance().getNotificationGroup("Lightbuild Validation").notifications
  val before = notifications.size
  action()
  notifications.drop(before).forEach { println("  notification ${relative(it.toString())}") }
}

/** The bundle token as the host finds it: the registered one that applies to the project's system. */
private fun bundleToken(project: Project) =
  BuildBundleActionToken.EP_NAME.extensionList.first { it.isApplicable(project.getProjectSystem()) } as BuildBundleActionTokenLightbuild

/** Build > Build APK(s) on the synced sample. */
fun buildApkJob(sample: File) {
  val project = openSynced(sample)
  val token = BuildApkActionToken.EP_NAME.extensionList.first { it.isApplicable(project.getProjectSystem()) }
  println("== App module present: ${token.isAppModulePresent(project)}")
  menuAction("Build APK(s)") { token.buildApk(project) }
}

/** Build > Build App Bundle(s) on the synced sample. */
fun buildBundleJob(sample: File) {
  val project = openSynced(sample)
  menuAction("Build App Bundle(s)") { bundleToken(project).buildBundle(project) }
}

/** Build > Generate Signed App Bundle, first without a signing block in app/lightbuild.yaml, then with one. */
fun buildSignedBundleJob(sample: File) {
  val project = openSynced(sample)
  menuAction("Generate Signed App Bundle, no signing block") { bundleToken(project).buildSignedBundle(project) }
  val config = ExampleHost.workspace.resolve("app/lightbuild.yaml")
  config.writeText(config.readText().replace("  packaging:\n", "  packaging:\n    release:\n      signing:\n        storeFile: release.jks\n        keyAlias: sample\n"))
  println("== Added packaging.release.signing to app/lightbuild.yaml")
  menuAction("Generate Signed App Bundle, with a signing block") { bundleToken(project).buildSignedBundle(project) }
}

/** Build > Build App Bundle(s) on a workspace of the library module alone, which has no bundle task. */
fun noBundleJob(sample: File) {
  val project = openSynced(sample) { workspace ->
    val config = workspace.resolve("project.lightbuild.yaml")
    config.writeText(config.readText().replace(Regex("modules:\n(  - .*\n)+"), "modules:\n  - lib\n"))
    println("== Workspace modules: lib")
  }
  menuAction("Build App Bundle(s)") { bundleToken(project).buildBundle(project) }
}
