// Stand-in for the host IDE's project task results; not the real IntelliJ platform task API.
package com.intellij.task

abstract class ProjectTaskRunner {
  /** The outcome of running project tasks. */
  interface Result
}

object TaskRunnerResults {
  private class Named(val name: String) : ProjectTaskRunner.Result {
    override fun toString() = name
  }

  @JvmField val SUCCESS: ProjectTaskRunner.Result = Named("SUCCESS")
  @JvmField val FAILURE: ProjectTaskRunner.Result = Named("FAILURE")
}
