// Stand-in for the host IDE's SMTestRunnerConnectionUtil; not the real IntelliJ platform class.
package com.intellij.execution.testframework.sm

import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView

object SMTestRunnerConnectionUtil {
  @JvmStatic
  fun createConsole(testFrameworkName: String, consoleProperties: SMTRunnerConsoleProperties): SMTRunnerConsoleView =
    SMTRunnerConsoleView(testFrameworkName, consoleProperties)
}
