// Stand-in for the host IDE's DumbService and DumbModeTask; not the real IntelliJ platform classes.
package com.intellij.openapi.project

import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.CopyOnWriteArrayList

/** A task that the host runs while indexes are unavailable. */
abstract class DumbModeTask {
  abstract fun performInDumbMode(indicator: ProgressIndicator)
}

/** Records every queued task, then runs it in place. */
class DumbService(private val project: Project) {
  val queuedTasks: MutableList<DumbModeTask> = CopyOnWriteArrayList()

  fun queueTask(task: DumbModeTask) {
    queuedTasks += task
    task.performInDumbMode(ProgressIndicator())
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DumbService = project.service()
  }
}
