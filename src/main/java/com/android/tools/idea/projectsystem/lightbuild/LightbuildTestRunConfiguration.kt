/*
 * Holds the module whose host tests run and hands execution to LightbuildTestRunProfileState. Its
 * editor only shows the module name and writes nothing back, so the module cannot be changed from
 * the form.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunConfigurationModule
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JLabel

/** Runs a module's host test tasks through the build binary into the test console. */
class LightbuildTestRunConfiguration(
  project: Project,
  factory: ConfigurationFactory,
  name: String,
) : RunConfigurationBase(project, factory, name), LightbuildRunConfiguration {
  /**
   * Starts with no module, and the editor then shows Module: null.
   */
  val configurationModule = RunConfigurationModule(project)

  override fun getConfigurationEditor(): SettingsEditor<out RunConfiguration> = object : SettingsEditor<LightbuildTestRunConfiguration>() {
    private val label = JLabel()

    // Reads the module each time the form is reset, so the label follows the current selection.
    override fun resetEditorFrom(settings: LightbuildTestRunConfiguration) {
      label.text = "Module: ${settings.configurationModule.module?.name}"
    }

    // Empty because the form has no input to write back.
    override fun applyEditorTo(settings: LightbuildTestRunConfiguration) {}

    override fun createEditor(): JComponent = label
  }

  /**
   * The executor is not consulted: each launch gets a new state built from the environment and
   * this configuration.
   */
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState =
    LightbuildTestRunProfileState(environment, this)
}
