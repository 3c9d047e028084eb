// Stand-in for the host IDE's Project; not the real IntelliJ platform Project.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.util.messages.MessageBus
import java.io.File

/**
 * A project with a base path, a message bus and project services. A service is created on first
 * request, through its constructor taking the project or, failing that, its no-argument one.
 */
open class Project(val basePath: String?, val name: String = basePath?.let { File(it).name } ?: "project") {
  val messageBus = MessageBus()
  private val services = HashMap<Class<*>, Any>()

  fun <T> getService(serviceClass: Class<T>): T? = synchronized(services) {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    if (serviceClass.isInterface || java.lang.reflect.Modifier.isAbstract(serviceClass.modifiers)) return null
    val constructor = serviceClass.declaredConstructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
      ?: serviceClass.declaredConstructors.firstOrNull { it.parameterCount == 0 }
      ?: return null
    constructor.isAccessible = true
    val service = if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
    services[serviceClass] = service
    serviceClass.cast(service)
  }

  override fun toString() = "Project($name)"
}

/** The project's modules, one per module entity of its workspace model. */
val Project.modules: Array<Module>
  get() = ModuleManager.getInstance(this).modules
