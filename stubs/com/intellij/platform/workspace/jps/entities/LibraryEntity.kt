// Stand-in for the host IDE's library entities; not the real IntelliJ platform JPS entities.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity

sealed interface LibraryTableId {
  data object ProjectLibraryTableId : LibraryTableId
}

data class LibraryId(val name: String, val tableId: LibraryTableId)

data class LibraryRootTypeId(val name: String) {
  companion object {
    @JvmField val COMPILED = LibraryRootTypeId("CLASSES")
  }
}

/** A root of a library; [url] is a file or jar URL. */
data class LibraryRoot(val url: String, val type: LibraryRootTypeId)

data class LibraryEntity(
  val name: String,
  val tableId: LibraryTableId,
  val roots: List<LibraryRoot>,
  override val entitySource: EntitySource,
) : WorkspaceEntity
