// Stand-in for the host IDE's progress API (ProgressManager, Task, ProgressIndicator); not the real IntelliJ platform classes.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

/** Records the text that a task shows. */
class ProgressIndicator {
  var text: String? = null
}

class ProcessCanceledException : RuntimeException()

abstract class Task {
  abstract fun run(indicator: ProgressIndicator)

  abstract fun onThrowable(error: Throwable)

  abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean) : Task()
}

/** Runs each task in place; what the task throws goes to its [Task.onThrowable]. */
class ProgressManager {
  fun run(task: Task) {
    try {
      task.run(ProgressIndicator())
    } catch (e: Throwable) {
      task.onThrowable(e)
    }
  }

  companion object {
    private val instance = ProgressManager()

    @JvmStatic
    fun getInstance(): ProgressManager = instance
  }
}
