/*
 * Tests the notice raised when a folder holding project.lightbuild.yaml is opened while Lightbuild
 * support is switched off. Each test overrides the LIGHTBUILD_ENABLE flag, builds a Project over
 * the temporary directory and runs the post-startup activities. It then waits, under a ten-second
 * timeout, for the activity service's await() before reading the notification group named TITLE.
 * setUp clears the notifications and the browsed URLs, and tearDown leaves unit-test mode and
 * drops the flag override, so no test sees state left by another.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.BODY
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.DOWNLOAD_PREVIEW_ACTION_TEXT
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.DOWNLOAD_PREVIEW_URL
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.NOT_SUPPORTED_ACTION_TEXT
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.NOT_SUPPORTED_URL
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.TITLE
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.LightbuildProjectUnsupportedNotificationStartupActivityService
import com.intellij.ide.BrowserUtil
import com.intellij.ide.plugins.PluginLoader
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivities
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** The notice when a project is opened: the host runs the plug-in's post-startup activities in unit-test mode (no dialog). */
class UnsupportedNoticeTest {
  /**
   * The not-a-workspace test opens this directory as is, while workspace() first writes the marker
   * file into it.
   */
  @TempDir
  lateinit var tmp: File

  /**
   * The group is looked up by TITLE on every access, so setUp clears the same list that the
   * assertions later read.
   */
  private val notifications get() = NotificationGroupManager.getInstance().getNotificationGroup(TITLE).notifications

  @BeforeTest
  fun setUp() {
    // Plugins are loaded before any Project exists, so runPostStartupActivities has the plug-in's
    // activity to run.
    PluginLoader.loadPlugins()
    ApplicationManager.getApplication().isUnitTestMode = true
    notifications.clear()
    // browsed collects every URL the notification actions open, and it must start empty so the
    // first test can compare the whole list.
    BrowserUtil.browsed.clear()
  }

  @AfterTest
  fun tearDown() {
    ApplicationManager.getApplication().isUnitTestMode = false
    // The override is dropped here because each test sets it, and a value left behind would leak
    // into later tests.
    StudioFlags.LIGHTBUILD_ENABLE.clearOverride()
  }

  /**
   * The module list is empty because only the presence of project.lightbuild.yaml is meant to mark
   * the folder as a workspace.
   */
  private fun workspace(): File = tmp.also { it.resolve("project.lightbuild.yaml").writeText("modules: []\n") }

  /** Opens [dir] as the host does; returns once the activity's service await() returns. */
  private fun open(dir: File, lightbuildEnabled: Boolean): Project {
    // The flag is set before the activities run, because the activity must see the value this test
    // wants.
    StudioFlags.LIGHTBUILD_ENABLE.override(lightbuildEnabled)
    val project = Project(dir.path)
    StartupActivities.runPostStartupActivities(project)
    // The timeout turns an await() that never returns into a test failure instead of a hang.
    runBlocking { withTimeout(10.seconds) { LightbuildProjectUnsupportedNotificationStartupActivityService.getInstance(project).await() } }
    return project
  }

  @Test
  fun `a workspace opened with support disabled gets an error notification with two actions, and await() waits for it`() {
    // This test does not use open(), because it has to start await() before the activities run.
    StudioFlags.LIGHTBUILD_ENABLE.override(false)
    val project = Project(workspace().path)
    runBlocking {
      val waiter = async { LightbuildProjectUnsupportedNotificationStartupActivityService.getInstance(project).await() }
      // The 200 ms pause gives await() time to finish if it did not block; the assertion then
      // shows that it waits for the activity.
      delay(200)
      assertFalse(waiter.isCompleted, "await() returned before the activity ran")
      StartupActivities.runPostStartupActivities(project)
      withTimeout(10.seconds) { waiter.await() }
    }

    val notification = notifications.single()
    assertEquals(NotificationType.ERROR, notification.type)
    assertEquals(TITLE to BODY, notification.title to notification.content)
    assertEquals(project, notification.project)
    assertEquals(listOf(NOT_SUPPORTED_ACTION_TEXT, DOWNLOAD_PREVIEW_ACTION_TEXT), notification.actions.map { it.templateText })
    // Each action is invoked in the order it is listed, so the browsed URLs must appear in that
    // same order.
    notification.actions.forEach { it.actionPerformed(AnActionEvent(project)) }
    assertEquals(listOf(NOT_SUPPORTED_URL, DOWNLOAD_PREVIEW_URL), BrowserUtil.browsed)
  }

  @Test
  fun `nothing is shown when Lightbuild support is enabled`() {
    open(workspace(), lightbuildEnabled = true)
    assertTrue(notifications.isEmpty())
  }

  @Test
  fun `nothing is shown for a folder that is not a workspace`() {
    open(tmp, lightbuildEnabled = false)
    assertTrue(notifications.isEmpty())
  }
}
