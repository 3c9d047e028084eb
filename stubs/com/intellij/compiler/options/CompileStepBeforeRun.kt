// Stand-in for the host IDE's CompileStepBeforeRun; not the real IntelliJ platform class.
package com.intellij.compiler.options

import com.intellij.execution.BeforeRunTask

class CompileStepBeforeRun {
  /** Builds the project before a configuration runs. */
  class MakeBeforeRunTask : BeforeRunTask() {
    override fun toString() = "Make(enabled=$isEnabled)"
  }
}
