// Stand-in for the host IDE's sync manager API and sync topic; not the real IDE classes.
package com.android.tools.idea.projectsystem

import com.google.common.util.concurrent.ListenableFuture
import com.intellij.util.messages.Topic

interface ProjectSystemSyncManager {
  fun requestSyncProject(reason: SyncReason): ListenableFuture<SyncResult>

  fun isSyncInProgress(): Boolean

  fun isSyncNeeded(): Boolean

  fun getLastSyncResult(): SyncResult

  enum class SyncResult { SUCCESS, FAILURE, CANCELLED, UNKNOWN }

  /** Why a sync was requested; [forStats] is what usage events record. */
  class SyncReason(val forStats: String) {
    companion object {
      @JvmField val PROJECT_LOADED = SyncReason("PROJECT_LOADED")
      @JvmField val USER_REQUEST = SyncReason("USER_REQUEST")
    }
  }

  interface SyncResultListener {
    fun syncEnded(result: SyncResult)
  }
}

object ProjectSystemSyncUtil {
  @JvmField
  val PROJECT_SYSTEM_SYNC_TOPIC = Topic(ProjectSystemSyncManager.SyncResultListener::class.java)
}
