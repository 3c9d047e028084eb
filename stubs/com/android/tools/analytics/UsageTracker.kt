// Stand-in for the host IDE's UsageTracker; not the real analytics library. It sends nothing.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import java.util.concurrent.CopyOnWriteArrayList

object UsageTracker {
  /** Every event logged, in order. */
  val events: MutableList<AndroidStudioEvent> = CopyOnWriteArrayList()

  @JvmStatic
  fun log(studioEvent: AndroidStudioEvent.Builder) {
    events += studioEvent.build()
  }
}
