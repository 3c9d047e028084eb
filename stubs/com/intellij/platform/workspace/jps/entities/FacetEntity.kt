// Stand-in for the host IDE's facet entities; not the real IntelliJ platform JPS entities.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity

data class FacetEntityTypeId(val name: String)

/** A facet of a module (Android, Kotlin), its settings as name-value pairs. */
data class FacetEntity(
  val name: String,
  val moduleId: ModuleId,
  val typeId: FacetEntityTypeId,
  val configuration: Map<String, String>,
  override val entitySource: EntitySource,
) : WorkspaceEntity
