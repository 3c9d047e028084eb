// Stand-in for the host IDE's NonPersistentEntitySource; not the real IntelliJ platform object.
package com.intellij.workspaceModel.ide

import com.intellij.platform.workspace.storage.EntitySource

/** The source of entities that are not saved with the project. */
object NonPersistentEntitySource : EntitySource
