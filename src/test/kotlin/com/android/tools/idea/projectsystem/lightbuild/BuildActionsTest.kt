/*
 * Exercises the Build APK and Build App Bundle actions end to end on a synced copy of the sample.
 * Each test finds the action token that applies to the project and runs it while capturing
 * standard output. It then checks which tasks the build binary ran, taken from its Task lines, and
 * the notifications of the Lightbuild Validation group. setUp clears that group's notifications,
 * so each test sees only its own. tearDown removes the flag override and the cache property that
 * the project setup sets.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.BuildApkActionToken
import com.android.tools.idea.projectsystem.BuildBundleActionToken
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncReason
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.ide.plugins.PluginLoader
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.task.TaskRunnerResults
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import org.melrator.ide.api.model.schema.TaskInfo

class BuildActionsTest {
  @TempDir
  lateinit var tmp: File

  /**
   * A getter is used because tmp is only injected after the test instance is built.
   */
  private val workspace get() = tmp.resolve("sample")
  private val notifications get() = NotificationGroupManager.getInstance().getNotificationGroup("Lightbuild Validation").notifications

  @BeforeTest
  fun setUp() {
    StudioFlags.LIGHTBUILD_ENABLE.override(true)
    PluginLoader.loadPlugins()
    notifications.clear()
  }

  @AfterTest
  fun tearDown() {
    StudioFlags.LIGHTBUILD_ENABLE.clearOverride()
    System.clearProperty("lightbuild.cache.dir")
  }

  /** A synced project on a copy of the sample, with the build binary where the sample names it; [edit] changes the copy first. */
  private fun openSynced(edit: () -> Unit = {}): Project {
    val project = openSampleCopy(tmp) { edit() }
    // Blocking on the sync means the actions see the exported model; a failed sync stops the test
    // here.
    assertEquals(SyncResult.SUCCESS, project.getProjectSystem().getSyncManager().requestSyncProject(SyncReason.USER_REQUEST).get())
    return project
  }

  /**
   * single() fails unless exactly one registered token applies to the project system.
   */
  private fun apkToken(project: Project) = BuildApkActionToken.EP_NAME.extensionList.single { it.isApplicable(project.getProjectSystem()) }

  private fun bundleToken(project: Project) =
    BuildBundleActionToken.EP_NAME.extensionList.single { it.isApplicable(project.getProjectSystem()) } as BuildBundleActionTokenLightbuild

  /** Runs [action] and returns the host log lines it printed, the build binary's output among them. */
  private fun logOf(action: () -> Unit): List<String> {
    val out = ByteArrayOutputStream()
    val previous = System.out
    // Autoflush is on, so every line the action prints is in the buffer once it returns.
    System.setOut(PrintStream(out, true))
    // System.out is restored in finally, so an action that throws does not leave later output
    // captured.
    try {
      action()
    } finally {
      System.setOut(previous)
    }
    return out.toString().lines()
  }

  /**
   * Keeps the text after the Task marker; for example, "> Task app:app-debug.apk" gives
   * "app:app-debug.apk".
   */
  private fun builtTasks(log: List<String>) = log.filter { "> Task " in it }.map { it.substringAfter("> Task ") }

  /**
   * Notifications are compared by type, title and content only.
   */
  private fun Notification.summary() = Triple(type, title, content)

  @Test
  fun `Build APK runs the debug APK task and lists its output path`() {
    val project = openSynced()
    val token = apkToken(project)
    assertTrue(token.isAppModulePresent(project))

    val log = logOf { token.buildApk(project) }

    // Exactly one task ran: the debug APK.
    assertEquals(listOf("app:app-debug.apk"), builtTasks(log))
    assertContains(log, "INFO [${LightbuildInvocationService::class.java.name}] lightbuild-build (stand-in): 1 task(s) in sample, JOBS=2")
    val apk = workspace.resolve("app/build/outputs/apk/debug/app-debug.apk").path
    // The notification content names the APK's output path inside the workspace copy.
    assertEquals(listOf(Triple(NotificationType.INFORMATION, "Build APK", "APK(s) generated successfully:\n$apk")), notifications.map { it.summary() })
  }

  @Test
  fun `Build App Bundle takes the debug bundle`() {
    val project = openSynced()

    val log = logOf { bundleToken(project).buildBundle(project) }

    assertEquals(listOf("app:app-debug.aab"), builtTasks(log))
    val aab = workspace.resolve("app/build/outputs/bundle/debug/app-debug.aab").path
    assertEquals(listOf(Triple(NotificationType.INFORMATION, "Build App Bundle(s)", "App Bundle(s) generated successfully:\n$aab")), notifications.map { it.summary() })
  }

  @Test
  fun `a signed bundle runs only the release tasks when the app configures signing, else shows the missing configuration`() {
    val project = openSynced {
      val config = workspace.resolve("app/lightbuild.yaml")
      // Inserts a release signing block under the app's packaging key. The replace only takes
      // effect if the sample has a "  packaging:" line.
      config.writeText(config.readText().replace("  packaging:\n", "  packaging:\n    release:\n      signing:\n        storeFile: release.jks\n"))
    }

    val log = logOf { bundleToken(project).buildSignedBundle(project) }

    assertEquals(listOf("app:app-release.aab"), builtTasks(log))
    assertEquals("Build Signed App Bundle", notifications.single().title)
    assertTrue(notifications.single().content.endsWith("/bundle/release/app-release.aab"))

    notifications.clear()
    // Puts back the sample's own app config, which has no signing. No sync follows, so the second
    // call runs on the same synced model.
    workspace.resolve("app/lightbuild.yaml").writeText(File("sample/app/lightbuild.yaml").readText())
    val unsigned = logOf { bundleToken(project).buildSignedBundle(project) }

    // Without signing no task runs, and an error notification names the missing configuration.
    assertEquals(emptyList(), builtTasks(unsigned))
    assertEquals(NotificationType.ERROR to "Signing Configuration Missing", notifications.single().let { it.type to it.title })
  }

  @Test
  fun `a workspace without a bundle task shows the No App Bundle task error`() {
    val project = openSynced {
      val config = workspace.resolve("project.lightbuild.yaml")
      // Cuts the module list down to lib alone, so the synced project has no app and no bundle
      // task.
      config.writeText(config.readText().replace(Regex("modules:\n(  - .*\n)+"), "modules:\n  - lib\n"))
    }

    // No log is captured here; only the notification is checked.
    bundleToken(project).buildBundle(project)

    assertEquals(listOf(Triple(NotificationType.ERROR, "Build App Bundle(s)", "No App Bundle task found in project configuration.")),
      notifications.map { it.summary() })
  }

  @Test
  fun `a failing build resolves to FAILURE and shows no success notification`() {
    val project = openSynced()
    // The app module is gone since the last sync, so the build binary cannot run its task.
    workspace.resolve("app/lightbuild.yaml").delete()

    val log = logOf { apkToken(project).buildApk(project) }

    // The build binary's output ends with BUILD FAILED.
    assertTrue(log.any { it.endsWith("BUILD FAILED") })
    assertTrue(notifications.isEmpty())
    val task = TaskInfo("app:app-debug.apk", null)
    // Running the same task through the invocation service must resolve to FAILURE within 10
    // seconds.
    assertEquals(TaskRunnerResults.FAILURE, project.service<LightbuildInvocationService>().execute(ExecutionMode.BUILD, listOf(task)).blockingGet(10, TimeUnit.SECONDS))
  }
}
