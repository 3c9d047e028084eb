package com.android.tools.idea.projectsystem.lightbuild.example

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.TITLE
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.LightbuildProjectUnsupportedNotificationStartupActivityService
import com.intellij.ide.BrowserUtil
import com.intellij.ide.plugins.PluginLoader
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivities
import com.intellij.openapi.ui.DialogWrapper
import java.awt.Container
import java.awt.Robot
import java.awt.Window
import java.io.File
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.Timer
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The host opens [dir] (read only, so in place) with Lightbuild support enabled or not and
 * runs the plug-in's post-startup activities. A dialog that shows is printed, saved to [screenshot]
 * when one is given, and closed with its OK button as a user would; then the notifications are
 * printed and the activity's service is awaited.
 */
fun unsupportedNoticeJob(dir: File, lightbuildEnabled: Boolean, screenshot: File?) {
  StudioFlags.LIGHTBUILD_ENABLE.override(lightbuildEnabled)
  PluginLoader.loadPlugins()
  val project = Project(dir.canonicalPath)
  println("== Opening ${project.name} with Lightbuild support ${if (lightbuildEnabled) "enabled" else "disabled"}")
  val watcher = closeDialogWhenShown(screenshot)
  runBlocking {
    StartupActivities.runPostStartupActivities(project).join()
    println("== Dialogs shown: ${DialogWrapper.shownTitles.ifEmpty { "none" }}")
    val notifications = NotificationGroupManager.getInstance().getNotificationGroup(TITLE).notifications
    println("== Notifications:" + if (notifications.isEmpty()) " none" else "")
    notifications.forEach { notification ->
      println("  [${notification.type}] ${notification.title}\n    ${notification.content.replace("\n", "\n    ")}")
      notification.actions.forEach { action ->
        action.actionPerformed(AnActionEvent(project))
        println("    action \"${action.templateText}\" opens ${BrowserUtil.browsed.last()}")
      }
    }
    withTimeout(1.minutes) { LightbuildProjectUnsupportedNotificationStartupActivityService.getInstance(project).await() }
    println("== The service's await() returned")
  }
  watcher.stop()
}

/** Once a dialog is on screen: prints its title and labels, saves a screenshot of it, and presses OK. */
private fun closeDialogWhenShown(screenshot: File?): Timer =
  Timer(200) { event ->
    val dialog = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } ?: return@Timer
    (event.source as Timer).stop()
    Timer(500) {
      println("== Dialog \"${dialog.title}\"")
      dialog.components().filterIsInstance<JLabel>().forEach { label ->
        println("  " + label.text.replace("<br>", "\n  ").replace(Regex("<[^>]*>"), "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))
      }
      if (screenshot != null) {
        ImageIO.write(Robot().createScreenCapture(dialog.bounds), "png", screenshot)
        println("  screenshot: ${screenshot.path} (${dialog.width}x${dialog.height})")
      }
      val ok = dialog.components().filterIsInstance<AbstractButton>().first { it.text == "OK" }
      println("  pressing ${ok.text}")
      ok.doClick()
    }.apply { isRepeats = false }.start()
  }.apply { start() }

private fun Container.components(): List<java.awt.Component> = components.flatMap { listOf(it) + ((it as? Container)?.components() ?: emptyList()) }
