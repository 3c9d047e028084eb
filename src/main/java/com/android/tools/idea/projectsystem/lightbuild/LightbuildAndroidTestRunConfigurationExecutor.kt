/*
 * Turns a device test run into a build binary process. launch looks up the configuration's module
 * in the last sync model, picks its device test tasks, builds the variables for the binary, and
 * hands tasks and variables to a LightbuildTestProcessHandler attached to an SM test console. run
 * and debug differ only in the mode they pass on. A missing module, a non-Lightbuild project or a
 * module without source set data stops the launch with an ExecutionException before any process
 * starts.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.run.DeviceFutures
import com.intellij.execution.ExecutionException
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import org.melrator.ide.api.model.schema.SourceSetModuleInfo

/**
 * Runs the device test tasks of a [LightbuildAndroidTestRunConfiguration]'s module into a test
 * console, on the devices that the run put into [env] under [DeviceFutures.KEY]. The build binary
 * gets the devices' serials in [DEVICES] and each option that is set, as the test filter, in its
 * own variable ([TEST_SCOPE], [TEST_PACKAGE], [TEST_CLASS], [TEST_METHOD]).
 */
class LightbuildAndroidTestRunConfigurationExecutor(private val env: ExecutionEnvironment) : AndroidConfigurationExecutor {
  override fun run(indicator: ProgressIndicator): RunContentDescriptor = launch(ExecutionMode.TEST)

  override fun debug(indicator: ProgressIndicator): RunContentDescriptor = launch(ExecutionMode.TEST_DEBUG)

  private fun launch(mode: ExecutionMode): RunContentDescriptor {
    // The cast assumes this executor only runs that configuration type; any other profile throws
    // ClassCastException.
    val configuration = env.runProfile as LightbuildAndroidTestRunConfiguration
    val module = configuration.configurationModule.module ?: throw ExecutionException("No module")
    val projectSystem = env.project.getProjectSystem() as? LightbuildProjectSystem ?: throw ExecutionException("Not a Lightbuild project")
    // Module data comes from the last sync and is matched by name, so this throws before a sync or
    // for a holder module.
    val moduleInfo = projectSystem.getModuleInfo(module) as? SourceSetModuleInfo
      ?: throw ExecutionException("Not a source set module: ${module.name}")
    // Only tasks flagged as tests whose name contains deviceTest run, so the module's host tests
    // are left out. An empty list still starts the binary with no task names.
    val tasks = moduleInfo.taskInfoList.filter { it.isTest && it.task.contains("deviceTest") }
    // Blocks on each device future until its device is ready. With no futures in env, the serial
    // list is empty.
    val devices = env.getCopyableUserData(DeviceFutures.KEY)?.get().orEmpty().map { it.get() }
    val options = configuration.getOptions()
    // Unset options are dropped instead of being passed empty. With devices a and b and only a
    // class set, the map holds LIGHTBUILD_DEVICES=a,b and LIGHTBUILD_TEST_CLASS. DEVICES is always
    // present, even as an empty string.
    val environment = listOf(
      DEVICES to devices.joinToString(",") { it.serial },
      TEST_SCOPE to options.scopeName,
      TEST_PACKAGE to options.packageName,
      TEST_CLASS to options.className,
      TEST_METHOD to options.methodName,
    ).mapNotNull { (name, value) -> value?.let { name to it } }.toMap()
    val console = SMTestRunnerConnectionUtil.createConsole(
      "LightbuildTest",
      SMTRunnerConsoleProperties(configuration, "LightbuildTest", env.executor),
    )
    // The handler starts the binary only in startNotify, by which time the console is attached and
    // listening.
    val processHandler = LightbuildTestProcessHandler(env.project, tasks, mode, environment)
    console.attachToProcess(processHandler)
    return RunContentDescriptor(console, processHandler, configuration.name)
  }

  /**
   * Names of the variables set for the build binary.
   */
  companion object {
    const val DEVICES = "LIGHTBUILD_DEVICES"
    const val TEST_SCOPE = "LIGHTBUILD_TEST_SCOPE"
    const val TEST_PACKAGE = "LIGHTBUILD_TEST_PACKAGE"
    const val TEST_CLASS = "LIGHTBUILD_TEST_CLASS"
    const val TEST_METHOD = "LIGHTBUILD_TEST_METHOD"
  }
}
