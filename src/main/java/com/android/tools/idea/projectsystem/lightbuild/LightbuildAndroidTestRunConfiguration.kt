/*
 * Defines an instrumented-test run configuration whose scope, package, class and method options
 * are saved as XML attributes. doGetState checks the module, facet and deploy target and stores
 * the devices and run stats on the environment before it picks an executor. Only modules whose
 * Light Build source-set info has a matching test task are offered as valid.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.execution.common.AndroidConfigurationExecutorRunProfileState
import com.android.tools.idea.execution.common.stats.RunStats
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.run.AndroidRunConfigurationBase
import com.android.tools.idea.run.DeviceFutures
import com.android.tools.idea.run.ValidationError
import com.android.tools.idea.run.editor.DeployTargetProvider
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.util.Pair
import org.jdom.Element
import org.jetbrains.android.facet.AndroidFacet
import org.melrator.ide.api.model.schema.SourceSetModuleInfo

/**
 * Light Build run configuration for running instrumented tests.
 */
class LightbuildAndroidTestRunConfiguration(
  project: Project,
  factory: ConfigurationFactory,
  name: String
) : AndroidRunConfigurationBase(project, factory, name, true), LightbuildRunConfiguration {

  private val options = LightbuildTestRunConfigurationOptions()

  override fun getOptions(): LightbuildTestRunConfigurationOptions = options

  override fun getConfigurationEditor(): LightbuildTestRunConfigurationEditor {
    return LightbuildTestRunConfigurationEditor(project)
  }

  override fun supportsRunningLibraryProjects(facet: AndroidFacet): Pair<Boolean, String?> = Pair(true, null)

  override fun checkConfiguration(facet: AndroidFacet): List<ValidationError> = emptyList()

  override fun getApplicableDeployTargetProviders(): MutableList<DeployTargetProvider> {
    return deployTargetContext.getApplicableDeployTargetProviders(true)
  }

  override fun getExecutor(env: ExecutionEnvironment, facet: AndroidFacet, deviceFutures: DeviceFutures): AndroidConfigurationExecutor {
    return LightbuildAndroidTestRunConfigurationExecutor(env)
  }

  /**
   * Throws IllegalStateException before any executor is created if the module, its Android facet
   * or a deploy target is missing, or if the target launches no devices.
   */
  override fun doGetState(executor: Executor, env: ExecutionEnvironment, stats: RunStats): RunProfileState {
    validateBeforeRun(executor, env.dataContext!!)

    val module = configurationModule.module
      ?: throw IllegalStateException("No module")

    val facet = AndroidFacet.getInstance(module) ?: throw IllegalStateException("Facet is not found")
    val deviceFutures = deployTarget?.launchDevices(project) ?: throw IllegalStateException("Deployment target not found")
    if (deviceFutures.get().isEmpty()) {
      throw IllegalStateException("Deployment target not found")
    }
    // The devices and stats are put on the environment before any executor is created, so every
    // executor built from env below can reach them.
    env.putCopyableUserData(DeviceFutures.KEY, deviceFutures)
    env.putUserData(RunStats.KEY, stats)

    // The first extension provider that returns a non-null executor wins, and later providers are
    // not asked.
    val executors = AndroidConfigurationExecutor.Provider.EP_NAME.extensionList
    for(provider in executors) {
      val executor = provider.createAndroidConfigurationExecutor(env)
      if (executor != null) {
        return AndroidConfigurationExecutorRunProfileState(executor)
      }
    }

    // This line is reached only when no provider supplied an executor, so it falls back to the
    // Light Build test executor.
    return AndroidConfigurationExecutorRunProfileState(getExecutor(env, facet, deviceFutures))
  }

  override fun readExternal(element: Element) {
    super.readExternal(element)

    // getAttributeValue returns null for a missing attribute, so loading resets any absent option
    // to null.
    options.scopeName = element.getAttributeValue("scopeName")
    options.packageName = element.getAttributeValue("packageName")
    options.className = element.getAttributeValue("className")
    options.methodName = element.getAttributeValue("methodName")
  }

  override fun writeExternal(element: Element) {
    super.writeExternal(element)

    // Null options are not written, so they come back as null through readExternal.
    options.scopeName?.let { element.setAttribute("scopeName", it) }
    options.packageName?.let { element.setAttribute("packageName", it) }
    options.className?.let { element.setAttribute("className", it) }
    options.methodName?.let { element.setAttribute("methodName", it) }
  }

  /**
   * Returns a list of all available modules that this run configuration can use to build and run.
   */
  override fun getValidModules(): Collection<Module> {
    return project.modules.filter(::isDeviceTestModule)
  }

  /**
   * Returns true if the [module] contains a device test task otherwise false.
   */
  private fun isDeviceTestModule(module: Module): Boolean {
    // The module is excluded if the project is not on LightbuildProjectSystem, has no build info
    // yet, or gives the module no source-set info.
    val projectSystem = module.project.getProjectSystem() as? LightbuildProjectSystem ?: return false
    if (projectSystem.buildInfo == null) return false

    // For example, a test task named "app:deviceTest" qualifies, but a non-test task containing
    // "deviceTest" does not.
    val moduleInfo = projectSystem.getModuleInfo(module) as? SourceSetModuleInfo ?: return false
    return moduleInfo.taskInfoList.any { taskInfo ->
      taskInfo.isTest && taskInfo.task.contains("deviceTest")
    }
  }
}
