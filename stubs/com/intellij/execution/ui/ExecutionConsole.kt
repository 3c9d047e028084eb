// Stand-in for the host IDE's execution console and run content; not the real IntelliJ platform classes.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler

/** A view that shows a run. */
interface ExecutionConsole

class RunContentDescriptor(
  val executionConsole: ExecutionConsole,
  val processHandler: ProcessHandler?,
  val displayName: String,
)
