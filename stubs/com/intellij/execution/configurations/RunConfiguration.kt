// Stand-in for the host IDE's run configuration API; not the real IntelliJ platform classes.
package com.intellij.execution.configurations

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project

interface RunProfileState {
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult?
}

interface RunProfile {
  /** What to run for [executor]; null when there is nothing to run. */
  fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState?
}

interface RunConfiguration : RunProfile {
  val project: Project
  var name: String
  var beforeRunTasks: List<BeforeRunTask>

  fun getConfigurationEditor(): SettingsEditor<out RunConfiguration>
}

abstract class RunConfigurationBase(
  override val project: Project,
  factory: ConfigurationFactory?,
  override var name: String,
) : RunConfiguration {
  override var beforeRunTasks: List<BeforeRunTask> = emptyList()
}

/** The stored options of a configuration. */
open class RunConfigurationOptions

/** The module a configuration runs. */
open class RunConfigurationModule(val project: Project) {
  var module: Module? = null
}

interface ConfigurationType {
  fun getDisplayName(): String

  fun getId(): String

  fun getConfigurationFactories(): Array<ConfigurationFactory>

  companion object {
    @JvmField
    val CONFIGURATION_TYPE_EP = ExtensionPointName<ConfigurationType>("com.intellij.configurationType")
  }
}

abstract class ConfigurationFactory(val type: ConfigurationType) {
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}
