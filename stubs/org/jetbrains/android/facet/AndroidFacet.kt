// Stand-in for the host IDE's AndroidFacet; not the real Android facet.
package org.jetbrains.android.facet

import com.intellij.openapi.module.Module
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.FacetEntityTypeId
import com.intellij.platform.workspace.jps.entities.ModuleEntity

/** The Android facet of a module whose entity has a facet of type [TYPE_ID]. */
class AndroidFacet {
  companion object {
    @JvmField val TYPE_ID = FacetEntityTypeId("android")

    @JvmStatic
    fun getInstance(module: Module): AndroidFacet? =
      module.project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java)
        .firstOrNull { it.name == module.name }
        ?.facets?.firstOrNull { it.typeId == TYPE_ID }
        ?.let { AndroidFacet() }
  }
}
