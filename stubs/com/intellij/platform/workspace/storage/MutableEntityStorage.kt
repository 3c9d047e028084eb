// Stand-in for the host IDE's workspace entity storage; not the real IntelliJ platform workspace model.
package com.intellij.platform.workspace.storage

import java.util.concurrent.CopyOnWriteArrayList

/** Where an entity comes from; a sync replaces all entities of its own source at once. */
interface EntitySource

interface WorkspaceEntity {
  val entitySource: EntitySource
}

interface EntityStorage {
  fun <E : Any> entities(entityClass: Class<E>): Sequence<E>
}

/** A list of entities that can be changed. */
class MutableEntityStorage private constructor(initial: List<WorkspaceEntity>) : EntityStorage {
  private val stored = CopyOnWriteArrayList(initial)

  override fun <E : Any> entities(entityClass: Class<E>): Sequence<E> = stored.asSequence().filterIsInstance(entityClass)

  fun <T : WorkspaceEntity> addEntity(entity: T): T = entity.also { stored += it }

  /** Drops every entity whose source passes [sourceFilter], then takes those of [replaceWith] that pass it. */
  fun replaceBySource(sourceFilter: (EntitySource) -> Boolean, replaceWith: EntityStorage) {
    stored.removeAll { sourceFilter(it.entitySource) }
    stored += replaceWith.entities(WorkspaceEntity::class.java).filter { sourceFilter(it.entitySource) }
  }

  fun toSnapshot(): EntityStorage = MutableEntityStorage(stored.toList())

  companion object {
    @JvmStatic
    fun create(): MutableEntityStorage = MutableEntityStorage(emptyList())
  }
}
