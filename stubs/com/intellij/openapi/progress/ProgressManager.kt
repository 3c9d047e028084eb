// Stand-in for the host IDE's progress API (ProgressManager, Task, ProgressIndicator); not the real IntelliJ platform classes.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/** Records the text that a task shows. */
open class ProgressIndicator {
  open var text: String? = null
}

class ProcessCanceledException : RuntimeException()

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  open fun onThrowable(error: Throwable) {
    Logger.getInstance(javaClass).error("Task \"$title\" failed", error)
  }

  abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean) : Task(project, title)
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
