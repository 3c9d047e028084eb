// Stand-in for the host IDE's plug-in loading; not the real IntelliJ platform plug-in manager.
package com.intellij.ide.plugins

import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** What a plug-in's plugin.xml declared: its extensions (point name to class), services and notification groups. */
class PluginDescriptor(
  val id: String,
  val extensions: List<Pair<String, String>>,
  val services: List<String>,
  val notificationGroups: List<String>,
)

/**
 * Reads each `META-INF/plugin.xml` on the class path and registers what it declares: an extension
 * (an element with an `implementation` class under `<extensions defaultExtensionNs="ns">`) on the
 * extension point `ns.<element>`, project and application services (their classes must load; the
 * stand-in project creates them on first request), and notification groups. A plug-in id is loaded
 * once per JVM.
 */
object PluginLoader {
  val loadedPlugins: MutableList<PluginDescriptor> = CopyOnWriteArrayList()

  @Synchronized
  fun loadPlugins() {
    val classLoader = PluginLoader::class.java.classLoader
    for (url in classLoader.getResources("META-INF/plugin.xml").toList()) {
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      val id = root.childText("id") ?: root.childText("name") ?: url.toString()
      if (loadedPlugins.any { it.id == id }) continue
      loadedPlugins += load(root, id, classLoader)
    }
  }

  private fun load(root: Element, id: String, classLoader: ClassLoader): PluginDescriptor {
    val extensions = mutableListOf<Pair<String, String>>()
    val services = mutableListOf<String>()
    val groups = mutableListOf<String>()
    val area = ApplicationManager.getApplication().extensionArea
    for (block in root.children("extensions")) {
      val namespace = block.getAttribute("defaultExtensionNs")
      for (element in block.children()) {
        val pointName = "$namespace.${element.tagName}"
        when (pointName) {
          "com.intellij.projectService", "com.intellij.applicationService" -> {
            val implementation = element.getAttribute("serviceImplementation")
            Class.forName(implementation, false, classLoader)
            services += implementation
          }
          "com.intellij.notificationGroup" -> {
            NotificationGroupManager.getInstance().registerNotificationGroup(element.getAttribute("id"))
            groups += element.getAttribute("id")
          }
          else -> {
            val implementation = element.getAttribute("implementation")
            val instance = Class.forName(implementation, true, classLoader).getDeclaredConstructor().newInstance()
            area.getExtensionPoint<Any>(pointName).registerExtension(instance)
            extensions += pointName to implementation
          }
        }
      }
    }
    return PluginDescriptor(id, extensions, services, groups)
  }

  private fun Element.children(tagName: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tagName == null || it.tagName == tagName }

  private fun Element.childText(tagName: String): String? = children(tagName).firstOrNull()?.textContent?.trim()
}
