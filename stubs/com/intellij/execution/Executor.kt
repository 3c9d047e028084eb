// Stand-in for the host IDE's executors and execution results; not the real IntelliJ platform classes.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole

/** Runs a configuration in one way, named by [id] (for example "Run" or "Debug"). */
open class Executor(val id: String)

interface ExecutionResult {
  val executionConsole: ExecutionConsole
  val processHandler: ProcessHandler?
}

class DefaultExecutionResult(
  override val executionConsole: ExecutionConsole,
  override val processHandler: ProcessHandler?,
) : ExecutionResult

class ExecutionException(message: String) : Exception(message)
