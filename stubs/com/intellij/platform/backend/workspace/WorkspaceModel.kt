// Stand-in for the host IDE's project WorkspaceModel; not the real IntelliJ platform class.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage

/** Stores the project's workspace entities. */
class WorkspaceModel(private val project: Project) {
  private val storage = MutableEntityStorage.create()

  /** A copy of the entities as they are now. */
  val currentSnapshot: EntityStorage
    get() = synchronized(storage) { storage.toSnapshot() }

  fun updateProjectModel(description: String, updater: (MutableEntityStorage) -> Unit) = synchronized(storage) {
    updater(storage)
  }
}

val Project.workspaceModel: WorkspaceModel
  get() = service()
