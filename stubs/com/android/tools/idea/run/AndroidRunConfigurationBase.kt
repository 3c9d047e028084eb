// Stand-in for the host IDE's AndroidRunConfigurationBase; not the real IDE class.
package com.android.tools.idea.run

import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.execution.common.stats.RunStats
import com.android.tools.idea.run.editor.DeployTargetContext
import com.android.tools.idea.run.editor.DeployTargetProvider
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

/**
 * The class is empty in this stub, while the host IDE's ValidationError carries a severity and a
 * message. A list returned by checkConfiguration here has nothing in it to read.
 */
class ValidationError

class AndroidRunConfigurationModule(project: Project) : RunConfigurationModule(project)

/** A configuration that runs a module on devices picked by its deploy target. */
abstract class AndroidRunConfigurationBase(
  project: Project,
  factory: ConfigurationFactory,
  name: String,
  androidTests: Boolean,
) : RunConfigurationBase(project, factory, name) {
  val configurationModule: RunConfigurationModule = AndroidRunConfigurationModule(project)
  val deployTargetContext = DeployTargetContext()

  /** The target of the selected deploy target provider. */
  val deployTarget: DeployTarget?
    get() = deployTargetContext.currentDeployTargetProvider?.getDeployTarget(project)

  abstract fun getOptions(): RunConfigurationOptions

  abstract fun supportsRunningLibraryProjects(facet: AndroidFacet): Pair<Boolean, String?>

  abstract fun checkConfiguration(facet: AndroidFacet): List<ValidationError>

  abstract fun getApplicableDeployTargetProviders(): MutableList<DeployTargetProvider>

  abstract fun getExecutor(env: ExecutionEnvironment, facet: AndroidFacet, deviceFutures: DeviceFutures): AndroidConfigurationExecutor

  abstract fun doGetState(executor: Executor, env: ExecutionEnvironment, stats: RunStats): RunProfileState?

  /** The modules that this configuration may run. */
  abstract fun getValidModules(): Collection<Module>

  /** The stand-in validates nothing. */
  fun validateBeforeRun(executor: Executor, dataContext: DataContext) {}

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? =
    doGetState(executor, environment, RunStats())

  /** Reads the module back by name. */
  open fun readExternal(element: Element) {
    configurationModule.module = element.getAttributeValue("module")?.let { name -> project.modules.firstOrNull { it.name == name } }
  }

  open fun writeExternal(element: Element) {
    configurationModule.module?.let { element.setAttribute("module", it.name) }
  }
}
