// Stand-in for the host IDE's RunStats; not the real IDE class.
package com.android.tools.idea.execution.common.stats

import com.intellij.openapi.util.Key

/** The statistics of one run. */
class RunStats {
  companion object {
    @JvmField
    val KEY = Key.create<RunStats>("RunStats")
  }
}
