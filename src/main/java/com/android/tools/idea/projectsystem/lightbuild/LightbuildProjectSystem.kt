package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.lightbuild.sync.LightbuildProjectSystemSyncManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.melrator.ide.api.model.schema.BuildInfo
import org.melrator.ide.api.model.schema.ModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo

/** The project system of a Lightbuild workspace: its sync manager and the model of the last sync. */
class LightbuildProjectSystem(project: Project) : AndroidProjectSystem {
  private val syncManager = LightbuildProjectSystemSyncManager(project, this)

  @Volatile
  var syncInfo: SyncInfo? = null
    private set

  /** The build binary and its environment, known once a sync has finished. */
  val buildInfo: BuildInfo?
    get() = syncInfo?.buildInfo

  override fun getSyncManager(): ProjectSystemSyncManager = syncManager

  fun updateModuleData(syncInfo: SyncInfo) {
    this.syncInfo = syncInfo
  }

  /** The sync model of [module], matched by name. */
  fun getModuleInfo(module: Module): ModuleInfo? = syncInfo?.modules?.firstOrNull { it.name == module.name }
}
