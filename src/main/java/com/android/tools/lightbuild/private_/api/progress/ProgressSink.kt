package com.android.tools.lightbuild.private_.api.progress

import com.github.ajalt.mordant.animation.progress.ProgressTask
import com.github.ajalt.mordant.widgets.progress.ProgressBarDefinition

/** Where resolution progress goes when the host draws it instead of the terminal. */
interface ProgressSink {
  /** The share of the current phase that is done, from 0 to 1. */
  fun updatePhaseProgress(progress: Float)

  /** Adds a bar for one download; null when the host does not show it. */
  fun addSubTask(definition: ProgressBarDefinition<String>, context: String, total: Long?): ProgressTask<String>?

  fun removeSubTask(task: ProgressTask<String>)
}
