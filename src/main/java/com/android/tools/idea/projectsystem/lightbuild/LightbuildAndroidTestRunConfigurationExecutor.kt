package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.execution.ExecutionException
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import org.melrator.ide.api.model.schema.SourceSetModuleInfo

/** Runs the device test tasks of a [LightbuildAndroidTestRunConfiguration]'s module into a test console. */
class LightbuildAndroidTestRunConfigurationExecutor(private val env: ExecutionEnvironment) : AndroidConfigurationExecutor {
  override fun run(indicator: ProgressIndicator): RunContentDescriptor = launch(ExecutionMode.TEST)

  override fun debug(indicator: ProgressIndicator): RunContentDescriptor = launch(ExecutionMode.TEST_DEBUG)

  private fun launch(mode: ExecutionMode): RunContentDescriptor {
    val configuration = env.runProfile as LightbuildAndroidTestRunConfiguration
    val module = configuration.configurationModule.module ?: throw ExecutionException("No module")
    val projectSystem = env.project.getProjectSystem() as? LightbuildProjectSystem ?: throw ExecutionException("Not a Lightbuild project")
    val moduleInfo = projectSystem.getModuleInfo(module) as? SourceSetModuleInfo
      ?: throw ExecutionException("Not a source set module: ${module.name}")
    val tasks = moduleInfo.taskInfoList.filter { it.isTest }
    val console = SMTestRunnerConnectionUtil.createConsole(
      "LightbuildTest",
      SMTRunnerConsoleProperties(configuration, "LightbuildTest", env.executor),
    )
    val processHandler = LightbuildTestProcessHandler(env.project, tasks, mode)
    console.attachToProcess(processHandler)
    processHandler.startNotify()
    return RunContentDescriptor(console, processHandler, configuration.name)
  }
}
