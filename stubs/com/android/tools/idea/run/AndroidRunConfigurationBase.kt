// Stand-in for the host IDE's AndroidRunConfigurationBase; not the real IDE class.
package com.android.tools.idea.run

import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.execution.common.stats.RunStats
import com.android.tools.idea.run.editor.DeployTargetContext
import com.android.tools.idea.run.editor.DeployTargetProvider
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunConfigurationModule
import com.intellij.execution.configurations.RunConfigurationOptions
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.util.Pair
import org.jdom.Element
import org.jetbrains.android.facet.AndroidFacet

class ValidationError(val message: String) {
  override fun toString() = message
}

class AndroidRunConfigurationModule(project: Project) : RunConfigurationModule(project)

/** A configuration that runs a module on devices picked by its deploy target. */
abstract class AndroidRunConfigurationBase(
  project: Project,
  factory: ConfigurationFactory,
  name: String,
  private val androidTests: Boolean,
) : RunConfigurationBase(project, factory, name) {
  val configurationModule: RunConfigurationModule = AndroidRunConfigurationModule(project)
  val deployTargetContext = DeployTargetContext()
  private val options = RunConfigurationOptions()

  /** The target of the selected deploy target provider. */
  val deployTarget: DeployTarget?
    get() = deployTargetContext.currentDeployTargetProvider?.getDeployTarget(project)

  open fun getOptions(): RunConfigurationOptions = options

  abstract fun supportsRunningLibraryProjects(facet: AndroidFacet): Pair<Boolean, String?>

  abstract fun checkConfiguration(facet: AndroidFacet): List<ValidationError>

  open fun getApplicableDeployTargetProviders(): MutableList<DeployTargetProvider> =
    deployTargetContext.getApplicableDeployTargetProviders(androidTests)

  abstract fun getExecutor(env: ExecutionEnvironment, facet: AndroidFacet, deviceFutures: DeviceFutures): AndroidConfigurationExecutor

  abstract fun doGetState(executor: Executor, env: ExecutionEnvironment, stats: RunStats): RunProfileState?

  /** The modules that this configuration may run. */
  open fun getValidModules(): Collection<Module> = project.modules.toList()

  /** Fails with the first error that [checkConfiguration] reports for the module's facet. */
  fun validateBeforeRun(executor: Executor, dataContext: DataContext) {
    val facet = configurationModule.module?.let { AndroidFacet.getInstance(it) } ?: return
    checkConfiguration(facet).firstOrNull()?.let { throw ExecutionException(it.message) }
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? =
    doGetState(executor, environment, RunStats(project))

  /** Reads the module back by name. */
  override fun readExternal(element: Element) {
    configurationModule.module = element.getAttributeValue("module")?.let { name -> project.modules.firstOrNull { it.name == name } }
  }

  override fun writeExternal(element: Element) {
    configurationModule.module?.let { element.setAttribute("module", it.name) }
  }
}
