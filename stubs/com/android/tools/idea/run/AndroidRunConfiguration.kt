// Stand-in for the host IDE's app run configuration and its type; not the real IDE classes.
package com.android.tools.idea.run

import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project

/** Runs an app module; the stand-in holds the module and has no settings form or app launch of its own. */
class AndroidRunConfiguration(project: Project, factory: ConfigurationFactory) : RunConfigurationBase(project, factory, "") {
  val configurationModule = AndroidRunConfigurationModule(project)

  fun setModule(module: Module) {
    configurationModule.module = module
  }

  override fun getConfigurationEditor(): SettingsEditor<out RunConfiguration> = throw UnsupportedOperationException()

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? = null
}

class AndroidRunConfigurationType : ConfigurationType {
  private val factory = object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project): RunConfiguration = AndroidRunConfiguration(project, this)
  }

  override fun getDisplayName() = "Android App"

  override fun getId() = "AndroidRunConfigurationType"

  override fun getConfigurationFactories(): Array<ConfigurationFactory> = arrayOf(factory)

  fun getFactory(): ConfigurationFactory = factory

  companion object {
    private val instance = AndroidRunConfigurationType()

    @JvmStatic
    fun getInstance(): AndroidRunConfigurationType = instance
  }
}
