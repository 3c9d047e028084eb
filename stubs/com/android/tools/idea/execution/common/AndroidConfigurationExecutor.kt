// Stand-in for the host IDE's AndroidConfigurationExecutor API; not the real IDE classes.
package com.android.tools.idea.execution.common

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.wm.ToolWindowId

/** Runs or debugs a configuration on its devices. */
interface AndroidConfigurationExecutor {
  fun run(indicator: ProgressIndicator): RunContentDescriptor

  fun debug(indicator: ProgressIndicator): RunContentDescriptor

  /** Offers an executor for an environment, or null to leave it to the others. */
  interface Provider {
    fun createAndroidConfigurationExecutor(env: ExecutionEnvironment): AndroidConfigurationExecutor?

    companion object {
      @JvmField
      val EP_NAME = ExtensionPointName<Provider>("com.android.tools.idea.execution.common.androidConfigurationExecutorProvider")
    }
  }
}

/** Runs [executor] (debugs it under the debug executor) and hands on what it started. */
class AndroidConfigurationExecutorRunProfileState(val executor: AndroidConfigurationExecutor) : RunProfileState {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    val descriptor =
      if (executor.id == ToolWindowId.DEBUG) this.executor.debug(ProgressIndicator()) else this.executor.run(ProgressIndicator())
    return DefaultExecutionResult(descriptor.executionConsole, descriptor.processHandler)
  }
}
