// Stand-in for the host IDE's RunStats; not the real IDE class.
package com.android.tools.idea.execution.common.stats

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/** The statistics of one run. */
class RunStats(val project: Project) {
  companion object {
    @JvmField
    val KEY = Key.create<RunStats>("RunStats")
  }
}
