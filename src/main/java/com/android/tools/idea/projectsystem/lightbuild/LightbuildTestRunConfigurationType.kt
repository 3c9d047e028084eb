/*
 * Registers host test run configurations under a fixed id and display name, and one factory
 * creates each of them.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

/** The type of [LightbuildTestRunConfiguration]. */
class LightbuildTestRunConfigurationType : ConfigurationType {
  /**
   * Each template configuration starts with an empty name.
   */
  private val factory = object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project): RunConfiguration = LightbuildTestRunConfiguration(project, this, "")
  }

  override fun getDisplayName() = "Lightbuild Test"

  /**
   * Must differ from the device test type's id so that the two types stay distinct.
   */
  override fun getId() = "LightbuildTestRunConfigurationType"

  override fun getConfigurationFactories(): Array<ConfigurationFactory> = arrayOf(factory)
}
