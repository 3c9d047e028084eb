// Stand-in for the host IDE's Module and ModuleManager; not the real IntelliJ platform classes.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity

class Module(val name: String, val project: Project)

/** A [Module] per module entity of the project's workspace model. */
class ModuleManager(private val project: Project) {
  val modules: Array<Module>
    get() = project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java).map { Module(it.name, project) }.toList().toTypedArray()

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.service()
  }
}
