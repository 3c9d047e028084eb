// Stand-in for the host IDE's extension area; not the real IntelliJ platform extensions API.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** One registered extension, with the name of its implementation class. */
class ExtensionComponentAdapter(val implementationClassName: String, val instance: Any)

class ExtensionPoint<T : Any>(val name: String) {
  private val adapters = CopyOnWriteArrayList<ExtensionComponentAdapter>()

  val extensionList: List<T>
    @Suppress("UNCHECKED_CAST") get() = adapters.map { it.instance as T }

  fun registerExtension(extension: T) {
    adapters += ExtensionComponentAdapter(extension.javaClass.name, extension)
  }

  /**
   * Keeps each extension for which [extensionClassNameFilter] returns true and unregisters the
   * others, only the first of them when [stopAfterFirstMatch].
   */
  fun unregisterExtensions(extensionClassNameFilter: (String, ExtensionComponentAdapter) -> Boolean, stopAfterFirstMatch: Boolean) {
    for (adapter in adapters) {
      if (extensionClassNameFilter(adapter.implementationClassName, adapter)) continue
      adapters.remove(adapter)
      if (stopAfterFirstMatch) break
    }
  }
}

/** Extension points by name, each created on first request. */
class ExtensionsArea {
  private val points = ConcurrentHashMap<String, ExtensionPoint<*>>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getExtensionPoint(extensionPointName: String): ExtensionPoint<T> =
    points.computeIfAbsent(extensionPointName) { ExtensionPoint<T>(it) } as ExtensionPoint<T>
}

/** The name of an application extension point. */
class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T>
    get() = ApplicationManager.getApplication().extensionArea.getExtensionPoint<T>(name).extensionList
}
