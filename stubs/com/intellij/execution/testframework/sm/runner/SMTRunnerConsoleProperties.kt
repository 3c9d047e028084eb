// Stand-in for the host IDE's SM test runner properties and test tree node; not the real IntelliJ platform classes.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration

class SMTRunnerConsoleProperties(
  val configuration: RunConfiguration,
  val testFrameworkName: String,
  val executor: Executor,
)

/** A suite or a test of the tree that a test console shows. */
class SMTestProxy(val name: String, val isSuite: Boolean, val parent: SMTestProxy?) {
  enum class State { RUNNING, PASSED, FAILED, TERMINATED }

  val children: MutableList<SMTestProxy> = mutableListOf()
  var state: State = State.RUNNING
  var durationMs: Long? = null

  val isDefect: Boolean get() = state == State.FAILED || state == State.TERMINATED || children.any { it.isDefect }

  /** The tree below this node, a line per node, indented by depth. */
  fun render(indent: String = ""): String = buildString {
    append(indent).append(if (isSuite) "[suite] " else "").append(name).append(": ").append(state)
    durationMs?.let { append(" (${it}ms)") }
    children.forEach { append('\n').append(it.render("$indent  ")) }
  }

  override fun toString() = "$name: $state"
}
