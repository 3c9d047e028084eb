// Stand-in for the host IDE's RunManager, run settings and before-run tasks; not the real IntelliJ platform classes.
package com.intellij.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/** A task run before a configuration starts. */
abstract class BeforeRunTask {
  var isEnabled: Boolean = false
}

class RunnerAndConfigurationSettings(val configuration: RunConfiguration) {
  val name: String get() = configuration.name

  override fun toString() = name
}

/** Stores the project's run configurations and the selected one. */
class RunManager(private val project: Project) {
  val allSettings: MutableList<RunnerAndConfigurationSettings> = CopyOnWriteArrayList()
  var selectedConfiguration: RunnerAndConfigurationSettings? = null

  fun findConfigurationByName(name: String): RunnerAndConfigurationSettings? = allSettings.firstOrNull { it.name == name }

  /** A new configuration from [factory], not yet added to the project. */
  fun createConfiguration(name: String, factory: ConfigurationFactory): RunnerAndConfigurationSettings =
    RunnerAndConfigurationSettings(factory.createTemplateConfiguration(project).also { it.name = name })

  fun addConfiguration(settings: RunnerAndConfigurationSettings) {
    allSettings += settings
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RunManager = project.service()
  }
}
