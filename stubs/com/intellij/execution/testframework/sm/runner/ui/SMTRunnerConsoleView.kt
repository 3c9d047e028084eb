// Stand-in for the host IDE's SM test console; not the real IntelliJ platform class.
package com.intellij.execution.testframework.sm.runner.ui

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.SMTestProxy.State
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.util.Key

/**
 * Reads the "##teamcity[...]" service messages of suites and tests that an attached process prints
 * into a test tree under [testsRoot]; every other line goes to [output].
 */
class SMTRunnerConsoleView(val testFrameworkName: String, val properties: SMTRunnerConsoleProperties) : ExecutionConsole {
  val testsRoot = SMTestProxy("[root]", isSuite = true, parent = null)
  val output = StringBuilder()
  private var suite = testsRoot

  fun attachToProcess(processHandler: ProcessHandler) {
    processHandler.addProcessListener(object : ProcessListener {
      // The process hands on its output in whole lines.
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = synchronized(this@SMTRunnerConsoleView) {
        event.text.orEmpty().removeSuffix("\n").split('\n').forEach(::processLine)
      }

      override fun processTerminated(event: ProcessEvent) = synchronized(this@SMTRunnerConsoleView) {
        finish(testsRoot, event.exitCode)
      }
    })
  }

  private fun processLine(line: String) {
    val match = MESSAGE.matchEntire(line.trim())
    if (match == null) {
      output.append(line).append('\n')
      return
    }
    val attrs = ATTRIBUTE.findAll(match.groupValues[2]).associate { it.groupValues[1] to it.groupValues[2] }
    val name = attrs["name"].orEmpty()
    when (match.groupValues[1]) {
      "testSuiteStarted" -> suite = SMTestProxy(name, isSuite = true, parent = suite).also { suite.children += it }
      "testSuiteFinished" -> suite.parent?.let { finish(suite, 0); suite = it }
      "testStarted" -> suite.children += SMTestProxy(name, isSuite = false, parent = suite)
      "testFinished" -> suite.children.lastOrNull { !it.isSuite && it.name == name }?.let {
        it.state = State.PASSED
        it.durationMs = attrs["duration"]?.toLongOrNull()
      }
    }
  }

  /** Ends a suite: tests still running are cut off, and the suite fails if anything in it did. */
  private fun finish(node: SMTestProxy, exitCode: Int) {
    node.children.forEach { if (it.state == State.RUNNING) if (it.isSuite) finish(it, exitCode) else it.state = State.TERMINATED }
    node.state = if (node.isDefect || (node === testsRoot && exitCode != 0)) State.FAILED else State.PASSED
  }

  private companion object {
    val MESSAGE = Regex("""##teamcity\[(\w+)(.*)]""")
    val ATTRIBUTE = Regex("""(\w+)='([^']*)'""")
  }
}
