package org.melrator.ide.api

import com.android.tools.lightbuild.private_.api.HydrateListener
import org.melrator.ide.api.model.schema.SyncInfo

/** Receives the results of [ProjectModel.export]; every callback has an empty default body. */
interface ExportOutputListener : HydrateListener {
    fun onStructureReady(syncInfo: SyncInfo) {}

    fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {}
}

object EmptyOutputListener : ExportOutputListener
