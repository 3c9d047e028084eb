// Stand-in for the host IDE's notifications; not the real IntelliJ platform notification API.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, ERROR }

class Notification(val group: NotificationGroup, val title: String, val content: String, val type: NotificationType) {
  val actions: MutableList<AnAction> = CopyOnWriteArrayList()
  var project: Project? = null
    private set

  fun addAction(action: AnAction): Notification = apply { actions += action }

  /** Shows the notification, which the stand-in records in its group. */
  fun notify(project: Project?) {
    this.project = project
    group.notifications += this
  }

  override fun toString() = "[$type] $title: $content" + actions.joinToString("") { " [${it.templateText}]" }
}

/** Records each notification shown from it. */
class NotificationGroup {
  val notifications: MutableList<Notification> = CopyOnWriteArrayList()

  fun createNotification(title: String, content: String, type: NotificationType) = Notification(this, title, content, type)
}

/** The notification groups that loaded plug-ins declare; only those can be looked up. */
class NotificationGroupManager {
  private val groups = ConcurrentHashMap<String, NotificationGroup>()

  fun registerNotificationGroup(groupId: String): NotificationGroup = groups.computeIfAbsent(groupId) { NotificationGroup() }

  fun getNotificationGroup(groupId: String): NotificationGroup =
    groups[groupId] ?: throw IllegalArgumentException("No notification group \"$groupId\" is registered")

  companion object {
    @JvmStatic
    fun getInstance(): NotificationGroupManager = ApplicationManager.getApplication().getService(NotificationGroupManager::class.java)
  }
}
