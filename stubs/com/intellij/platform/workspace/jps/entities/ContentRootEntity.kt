// Stand-in for the host IDE's content and source root entities; not the real IntelliJ platform JPS entities.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity

/** A directory of a module, with its source roots; [url] is a file URL. */
class ContentRootEntity(val url: String, val excludedPatterns: List<String>, override val entitySource: EntitySource) : WorkspaceEntity {
  var sourceRoots: List<SourceRootEntity> = emptyList()
  var excludedUrls: List<String> = emptyList()
}

data class SourceRootTypeId(val name: String)

data class SourceRootEntity(val url: String, val rootTypeId: SourceRootTypeId, override val entitySource: EntitySource) : WorkspaceEntity
