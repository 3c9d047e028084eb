package com.android.tools.idea.projectsystem.lightbuild.sync

import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import java.io.File
import org.melrator.ide.api.model.schema.SyncInfo

/**
 * What one sync builds: the entities of [syncInfo], in a storage of their own. They all come from
 * [entitySource], the source that the sync swaps in the project's workspace model.
 */
class Context(project: Project, val syncInfo: SyncInfo) {
  val storage: MutableEntityStorage = MutableEntityStorage.create()
  val entitySource: EntitySource = NonPersistentEntitySource
}

internal fun File.toFileUrl(): String = "file://" + absoluteFile.invariantSeparatorsPath

internal fun File.toJarUrl(): String = "jar://" + absoluteFile.invariantSeparatorsPath + "!/"
