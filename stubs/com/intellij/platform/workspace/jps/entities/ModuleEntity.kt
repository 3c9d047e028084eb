// Stand-in for the host IDE's module workspace entities; not the real IntelliJ platform JPS entities.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity

data class ModuleTypeId(val name: String)

data class ModuleId(val name: String)

/** A module: its dependencies, content roots and facets. */
interface ModuleEntity : WorkspaceEntity {
  val name: String
  val type: ModuleTypeId?
  val dependencies: List<ModuleDependencyItem>
  val contentRoots: List<ContentRootEntity>
  val facets: List<FacetEntity>
  val symbolicId: ModuleId get() = ModuleId(name)

  class Builder(
    override var name: String,
    override var dependencies: List<ModuleDependencyItem>,
    override var entitySource: EntitySource,
  ) : ModuleEntity {
    override var type: ModuleTypeId? = null
    override var contentRoots: List<ContentRootEntity> = emptyList()
    override var facets: List<FacetEntity> = emptyList()
  }

  companion object {
    operator fun invoke(
      name: String,
      dependencies: List<ModuleDependencyItem>,
      entitySource: EntitySource,
      init: Builder.() -> Unit = {},
    ): Builder = Builder(name, dependencies, entitySource).apply(init)
  }
}

enum class DependencyScope { COMPILE, RUNTIME, PROVIDED }

/** One entry of a module's dependency list. */
sealed interface ModuleDependencyItem

data class ModuleDependency(
  val module: ModuleId,
  val exported: Boolean,
  val scope: DependencyScope,
  val productionOnTest: Boolean,
) : ModuleDependencyItem

data class LibraryDependency(val library: LibraryId, val exported: Boolean, val scope: DependencyScope) : ModuleDependencyItem

/** The module's SDK, named in the SDK table. */
data class SdkDependency(val sdk: SdkId) : ModuleDependencyItem

data object ModuleSourceDependency : ModuleDependencyItem

data class SdkId(val name: String, val type: String)
