/*
 * Registers device test run configurations with the IDE under a fixed id and display name, and one
 * factory creates each of them.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

/** The type of [LightbuildAndroidTestRunConfiguration]. */
class LightbuildAndroidTestRunConfigurationType : ConfigurationType {
  /**
   * Each template configuration starts with an empty name.
   */
  private val factory = object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project): RunConfiguration =
      LightbuildAndroidTestRunConfiguration(project, this, "")
  }

  override fun getDisplayName() = "Lightbuild Device Test"

  /**
   * Stored configurations find their type by this id, so changing it detaches existing ones.
   */
  override fun getId() = "LightbuildAndroidTestRunConfigurationType"

  override fun getConfigurationFactories(): Array<ConfigurationFactory> = arrayOf(factory)
}
