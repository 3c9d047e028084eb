/*
 * Builds the console and process for running a Lightbuild module's tests. It resolves the
 * configured module, checks that the project uses the Lightbuild project system and that the
 * module is a source set, and attaches an SM test-runner console to the process. The process
 * handler receives only the module's test tasks and a mode chosen from the executor.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.openapi.wm.ToolWindowId
import org.melrator.ide.api.model.schema.SourceSetModuleInfo

class LightbuildTestRunProfileState(
  val env: ExecutionEnvironment,
  val configuration: LightbuildTestRunConfiguration,
) : RunProfileState {

  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? {
    // With no module configured, returning null yields no execution result instead of throwing,
    // unlike the two checks below.
    val module = configuration.configurationModule.module ?: return null
    val project = env.project
    val system = (project.getProjectSystem() as? LightbuildProjectSystem)
      ?: error("Not a Lightbuild project")
    val moduleInfo = system.getModuleInfo(module)
    // Only a SourceSetModuleInfo exposes taskInfoList, so any other module info throws
    // IllegalStateException through error().
    if (moduleInfo !is SourceSetModuleInfo) error("Not a source set module! ${module.name}")

    val consoleProperties = SMTRunnerConsoleProperties(configuration, "LightbuildTest", executor)
    val console = SMTestRunnerConnectionUtil.createConsole("LightbuildTest", consoleProperties)

    // The mode is chosen by executor id alone: the debug executor gives TEST_DEBUG, and every
    // other executor gives TEST.
    val mode =
      if (env.executor.id == ToolWindowId.DEBUG)
        ExecutionMode.TEST_DEBUG
      else
        ExecutionMode.TEST
    // Non-test tasks are dropped; an empty list is still passed to the handler unchanged.
    val testTasks = moduleInfo.taskInfoList.filter { it.isTest }

    val processHandler = LightbuildTestProcessHandler(project, testTasks, mode)
    // The console is attached before the handler is returned, so it is already listening when the
    // process starts.
    console.attachToProcess(processHandler)

    return DefaultExecutionResult(console, processHandler)
  }
}
