/*
 * Warns when a Lightbuild project is opened while the LIGHTBUILD_ENABLE flag is off. On startup,
 * execute first shows a blocking modal dialog (skipped in unit-test mode) and then posts an error
 * notification. Both steps check the same flag and project applicability, so each may do nothing.
 * Finally it completes the project-level service's Job, so coroutines suspended in await() resume
 * only after both steps have run. This happens whether or not anything was shown.
 */
package com.android.tools.idea.projectsystem.lightbuild.startup

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystemProviderUtils
import com.intellij.ide.BrowserUtil
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import javax.swing.Action
import javax.swing.JComponent

/**
 * A startup activity that, when a Lightbuild project is opened while Lightbuild support is
 * disabled, interrupts modally and shows an error notification.
 */
class LightbuildProjectUnsupportedNotificationStartupActivity : ProjectActivity {

  /**
   * Per-project latch that lets other code wait for this startup activity to finish.
   */
  @Service(Service.Level.PROJECT)
  class LightbuildProjectUnsupportedNotificationStartupActivityService {
    companion object {
      @JvmStatic
      fun getInstance(project: Project): LightbuildProjectUnsupportedNotificationStartupActivityService = project.service()
    }

    /**
     * The Job is used only as a one-shot signal; complete() on an already-completed Job returns
     * false and changes nothing.
     */
    private val job = Job()

    suspend fun await() {
      job.join()
    }

    fun complete() = job.complete()
  }

  companion object {
    const val TITLE = "Lightbuild Support Disabled"

    /**
     * trimIndent strips the common leading indentation, so the two sentences keep their line break
     * but not the source indent.
     */
    val BODY = """
      This project uses Lightbuild for its build configuration. Lightbuild support is disabled in this version of Android Studio.
      You can open this project with a recent Canary version of Android Studio instead.
    """.trimIndent()

    const val NOT_SUPPORTED_ACTION_TEXT = "View documentation on Lightbuild support"
    const val NOT_SUPPORTED_URL = "https://developer.android.com/r/lightbuild/android-studio-lightbuild-not-supported"

    const val DOWNLOAD_PREVIEW_ACTION_TEXT = "Download a recent Canary build"
    const val DOWNLOAD_PREVIEW_URL = "https://developer.android.com/studio/preview"
  }

  override suspend fun execute(project: Project) {
    // In unit-test mode the dialog is never built, so tests exercise only the notification path.
    if (!ApplicationManager.getApplication().isUnitTestMode) maybeModallyInterrupt(project)
    maybeNotify(project)

    // This is reached after a disabled flag or an inapplicable project as well, so await() never
    // hangs on those paths.
    LightbuildProjectUnsupportedNotificationStartupActivityService.getInstance(project).complete()
  }

  /**
   * Displays a modal interruption, which shows a dialog with information about the project having
   * a Lightbuild configuration, but Lightbuild support not being enabled.
   */
  suspend fun maybeModallyInterrupt(project: Project) {
    // If the flag is enabled, no dialog is needed and the method returns at once.
    if (StudioFlags.LIGHTBUILD_ENABLE.get()) return
    if (!LightbuildProjectSystemProviderUtils.isProjectApplicable(project)) return

    // Swing dialogs must be created and shown on the event dispatch thread. Because show() on a
    // modal dialog blocks until it is closed, maybeNotify runs only after dismissal.
    withContext(Dispatchers.EDT) {
      object : DialogWrapper(project) {
        init {
          title = TITLE
          // DialogWrapper's init() must run after the title is set to build the dialog's
          // components, including createCenterPanel.
          init()
        }

        override fun createCenterPanel(): JComponent = panel {
          row {
            text(BODY)
          }
          row {
            browserLink(NOT_SUPPORTED_ACTION_TEXT, NOT_SUPPORTED_URL)
          }
          row {
            browserLink(DOWNLOAD_PREVIEW_ACTION_TEXT, DOWNLOAD_PREVIEW_URL)
          }
        }

        /**
         * Overriding the default actions leaves only an OK button, so the dialog can only be
         * acknowledged.
         */
        override fun createActions(): Array<Action> {
          return arrayOf(okAction)
        }
      }.show()
    }
  }

  /**
   * Displays a notification, which shows an ERROR with information about the project having
   * a Lightbuild configuration, but Lightbuild support not being enabled.
   */
  fun maybeNotify(project: Project) {
    if (StudioFlags.LIGHTBUILD_ENABLE.get()) return
    if (!LightbuildProjectSystemProviderUtils.isProjectApplicable(project)) return

    val readMoreAction = object : AnAction(NOT_SUPPORTED_ACTION_TEXT) {
      override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.browse(NOT_SUPPORTED_URL)
      }
    }
    val downloadPreviewAction = object : AnAction(DOWNLOAD_PREVIEW_ACTION_TEXT) {
      override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.browse(DOWNLOAD_PREVIEW_URL)
      }
    }

    // The notification group is looked up with TITLE as its id, and the same string serves as the
    // notification's title.
    NotificationGroupManager.getInstance().getNotificationGroup(TITLE)
      .createNotification(TITLE, BODY, NotificationType.ERROR)
      .addAction(readMoreAction).addAction(downloadPreviewAction).notify(project)
  }
}
