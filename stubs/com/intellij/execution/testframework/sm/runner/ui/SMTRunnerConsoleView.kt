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
 * Reads the "##teamcity[...]" service messages that an attached process prints into a test tree
 * under [testsRoot]; every other line goes to [output].
 */
class SMTRunnerConsoleView(val testFrameworkName: String, val properties: SMTRunnerConsoleProperties) : ExecutionConsole {
  val testsRoot = SMTestProxy("[root]", isSuite = true, parent = null)
  val output = StringBuilder()
  private var suite = testsRoot
  private val partialLines = HashMap<Key<*>, StringBuilder>()

  fun attachToProcess(processHandler: ProcessHandler) {
    processHandler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = synchronized(this@SMTRunnerConsoleView) {
        val pending = partialLines.getOrPut(outputType) { StringBuilder() }.append(event.text.orEmpty())
        while (true) {
          val end = pending.indexOf("\n").takeIf { it >= 0 } ?: break
          processLine(pending.substring(0, end).trimEnd('\r'))
          pending.delete(0, end + 1)
        }
      }

      override fun processTerminated(event: ProcessEvent) = synchronized(this@SMTRunnerConsoleView) {
        partialLines.values.filter { it.isNotEmpty() }.forEach { processLine(it.toString()) }
        partialLines.clear()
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
    val attrs = ATTRIBUTE.findAll(match.groupValues[2]).associate { it.groupValues[1] to unescape(it.groupValues[2]) }
    val name = attrs["name"].orEmpty()
    when (match.groupValues[1]) {
      "testSuiteStarted" -> suite = SMTestProxy(name, isSuite = true, parent = suite).also { suite.children += it }
      "testSuiteFinished" -> suite.parent?.let { finish(suite, 0); suite = it }
      "testStarted" -> suite.children += SMTestProxy(name, isSuite = false, parent = suite)
      "testFinished" -> test(name)?.let {
        if (it.state == State.RUNNING) it.state = State.PASSED
        it.durationMs = attrs["duration"]?.toLongOrNull()
      }
      "testFailed" -> test(name)?.let {
        it.state = State.FAILED
        it.errorMessage = attrs["message"]
        it.stacktrace = attrs["details"]
      }
      "testIgnored" -> test(name)?.let {
        it.state = State.IGNORED
        it.errorMessage = attrs["message"]
      }
      "testStdOut", "testStdErr" -> test(name)?.output?.append(attrs["out"].orEmpty())
    }
  }

  private fun test(name: String) = suite.children.lastOrNull { !it.isSuite && it.name == name }

  /** Ends a suite: tests still running are cut off, and the suite fails if anything in it did. */
  private fun finish(node: SMTestProxy, exitCode: Int) {
    node.children.forEach { if (it.state == State.RUNNING) if (it.isSuite) finish(it, exitCode) else it.state = State.TERMINATED }
    node.state = if (node.isDefect || (node === testsRoot && exitCode != 0)) State.FAILED else State.PASSED
  }

  private companion object {
    val MESSAGE = Regex("""##teamcity\[(\w+)(.*)]""")
    val ATTRIBUTE = Regex("""(\w+)='((?:[^|']|\|.)*)'""")

    fun unescape(value: String): String = buildString {
      var i = 0
      while (i < value.length) {
        val c = value[i++]
        if (c != '|' || i >= value.length) {
          append(c)
          continue
        }
        when (val e = value[i++]) {
          'n' -> append('\n')
          'r' -> append('\r')
          'x' -> append('\u0085')
          'l' -> append('\u2028')
          'p' -> append('\u2029')
          '0' -> if (value.startsWith("x", i) && i + 5 <= value.length) {
            append(value.substring(i + 1, i + 5).toInt(16).toChar())
            i += 5
          } else append(e)
          else -> append(e)
        }
      }
    }
  }
}
