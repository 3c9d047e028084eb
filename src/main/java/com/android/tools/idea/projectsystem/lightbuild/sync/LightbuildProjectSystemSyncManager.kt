/*
 * Runs a Lightbuild sync of the project. syncProject starts a background task that exports a
 * SyncInfo through IdeApi, writes it to a YAML file on a pooled thread, refreshes each module's
 * resolved.deps file, and then applies it to the project. Workspace entities are built off the UI
 * thread. They are swapped into the workspace model under a write action on the UI thread,
 * together with the SDK table, module data and run configurations. Each outcome is stored in
 * lastKnownSyncResult, whose setter broadcasts it, and usage events are logged when a sync is
 * requested and when it finishes.
 */
package com.android.tools.idea.projectsystem.lightbuild.sync

import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.concurrency.executeOnPooledThread
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.LightbuildSyncFileUtils
import com.android.tools.idea.run.AndroidRunConfiguration
import com.android.tools.idea.run.AndroidRunConfigurationType
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent
import com.google.wireless.android.sdk.stats.LightbuildSyncRequestedEvent
import com.intellij.compiler.options.CompileStepBeforeRun
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleTypeId
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.jetbrains.annotations.VisibleForTesting
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.IdeApi
import org.melrator.ide.api.model.dump.ModelExporter
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo

/**
 * Reports isSyncInProgress and isSyncNeeded as false in every state, so callers only learn about a
 * sync through returned futures and the sync topic.
 */
class LightbuildProjectSystemSyncManager(
  private val project: Project,
  private val projectSystem: LightbuildProjectSystem,
) : ProjectSystemSyncManager {

  /**
   * Only updateProjectState creates this, and always with success true; a failed sync passes null
   * to publishSyncFinished instead.
   */
  data class SyncFinishedInfo(
    val success: Boolean,
    val syncInfo: SyncInfo,
    val durationMs: Long,
  )

  private val LOG = Logger.getInstance(LightbuildProjectSystemSyncManager::class.java)

  /**
   * Null until the first updateProjectState, which assigns it on the UI thread after the workspace
   * model has been replaced.
   */
  var syncInfo: SyncInfo? = null
  /**
   * The setter stores the result, then publishes every non-null one on the project message bus, so
   * each assignment below also notifies sync listeners. Null is stored without any event.
   */
  private var lastKnownSyncResult: ProjectSystemSyncManager.SyncResult? = null
    set(value) {
      field = value
      if (value != null) {
        publishSyncResult(value)
      }
    }

  /**
   * syncPublisher delivers to listeners on the calling thread, so whichever thread assigns
   * lastKnownSyncResult also runs the listeners.
   */
  private fun publishSyncResult(result: ProjectSystemSyncManager.SyncResult) {
    project.messageBus
      .syncPublisher(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC)
      .syncEnded(result)
  }

  /*
   * We divide sync process into two parts:
   * - exportSyncInfo does not change project state, and could be run in background thread
   * - updateProjectState actually modifies project state, so it must be protected by write action
   */
  @VisibleForTesting
  fun updateProjectState(
    syncInfo: SyncInfo,
    syncStartTime: Long,
  ): Pair<ProjectSystemSyncManager.SyncResult, SyncFinishedInfo> {
    // Libraries and module entities are built into the context's own storage here, on the calling
    // background thread, so the write action below only swaps in finished data.
    val context = Context(project, syncInfo)
    populateLibraryTable(context)
    populateModules(context)

    val newStorage = context.storage
    // The result is set from a pooled thread once the project model is updated, and is waited for
    // outside of the write action.
    val future = SettableFuture.create<ProjectSystemSyncManager.SyncResult>()

    // Apply changes to project.
    // We do it under write action, so it requires invokeAndWait
    ApplicationManager.getApplication().invokeAndWait {
      runWriteAction {
        populateSdkTable(project, syncInfo)
        val workspaceModel = project.workspaceModel
        // Existing entities whose source is a NonPersistentEntitySource are replaced by the ones
        // in newStorage, while entities from any other source stay untouched.
        workspaceModel.updateProjectModel("Lightbuild Sync") { mutableEntityStorage ->
          mutableEntityStorage.replaceBySource(
            { entitySource -> entitySource is NonPersistentEntitySource },
            newStorage,
          )
        }
      }

      // Set after the write action but still inside invokeAndWait, so readers on the UI thread see
      // the new model and the new syncInfo together.
      this.syncInfo = syncInfo
      projectSystem.updateModuleData(syncInfo)

      createRunConfigurations(project, syncInfo)

      LOG.info("Lightbuild project sync total time: ${System.currentTimeMillis() - syncStartTime}ms")

      // Setting the result on a pooled thread runs the syncEnded listeners off the UI thread; the
      // future is completed only after they return.
      ApplicationManager.getApplication().executeOnPooledThread {
        lastKnownSyncResult = ProjectSystemSyncManager.SyncResult.SUCCESS
        future.set(ProjectSystemSyncManager.SyncResult.SUCCESS)
      }
    }

    // invokeAndWait returns before the pooled job finishes, so this blocks the background task
    // until every syncEnded listener has run.
    val syncResult = future.get()
    // Measured after the listeners, so this duration, which is reported to analytics, includes
    // their time as well as the export.
    val durationMs = System.currentTimeMillis() - syncStartTime
    LOG.info("Lightbuild project sync (with SyncResult listeners) total time: ${durationMs}ms")

    return syncResult to SyncFinishedInfo(true, syncInfo, durationMs)
  }

  /**
   * Keeps only the last SyncInfo delivered; sameAsPartialSyncInfo is ignored, so a later call
   * overwrites an earlier one.
   */
  private class LightbuildProjectSystemExportOutputListener : ExportOutputListener {
    var syncInfo: SyncInfo? = null

    override fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {
      this.syncInfo = syncInfo
    }
  }

  /**
   * Runs the Lightbuild export for the project base directory and returns the resulting sync info.
   */
  fun exportSyncInfo(): SyncInfo {
    // Recording FAILURE publishes it before the throw, which then reaches the task's onThrowable.
    val basePath = project.basePath ?: run {
      lastKnownSyncResult = ProjectSystemSyncManager.SyncResult.FAILURE
      throw Throwable("Lightbuild project $project basePath not found")
    }

    val listener = LightbuildProjectSystemExportOutputListener()

    try {
      val api = IdeApi.create()
      val projectDir: Path = Path.of(basePath)
      val problemReporter = DefaultProblemReporter()
      val importer = api.openProject(projectDir, problemReporter)

      // export reports the model through the listener's onSyncInfoReady callback rather than
      // returning it.
      importer.export(listener)
    } catch (e: ProcessCanceledException) {
      lastKnownSyncResult = ProjectSystemSyncManager.SyncResult.CANCELLED
      throw e
    } catch (e: Exception) {
      lastKnownSyncResult = ProjectSystemSyncManager.SyncResult.FAILURE
      throw e
    }

    // export can return without ever calling onSyncInfoReady, which leaves the listener's field
    // null.
    return listener.syncInfo ?: run {
      val msg = "Lightbuild sync info is null after export"
      lastKnownSyncResult = ProjectSystemSyncManager.SyncResult.FAILURE
      throw Throwable(msg)
    }
  }

  fun afterSync(syncInfo: SyncInfo?) {
    if (syncInfo == null) {
      return
    }
    // The YAML write is not awaited, so the file may still be being written when
    // updateProjectState starts; the deps refresh runs on the calling thread.
    executeOnPooledThread { writeSyncInfoFile(syncInfo) }
    invalidateDepsFiles(syncInfo)
  }

  fun writeSyncInfoFile(syncInfo: SyncInfo) {
    val location = LightbuildSyncFileUtils.getLightbuildSyncFile(project)
    // With no location only a warning is logged and nothing is written.
    if (location == null) {
      LOG.warn("Lightbuild sync file location not found.")
    }
    location?.let {
      it.parentFile.mkdirs()
      // The result of mkdirs is ignored; this check alone decides whether a write is attempted.
      if (it.parentFile.isDirectory) {
        // Save it as a temporary file first, then rename so the completion of write operation is
        // atomic.
        val tempFile = Files.createTempFile(it.parentFile.toPath(), "sync", "lightbuild").toFile()
        try {
          ModelExporter.writeToYaml(syncInfo, tempFile)
          // ATOMIC_MOVE fails instead of copying when the move cannot be atomic; the temp file
          // sits in the target's directory so both stay on one file store.
          Files.move(tempFile.toPath(), it.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
          // A failed write or move is only logged and does not fail the sync; the temporary file goes.
          LOG.warn("Unable to write or move temporary Lightbuild sync file $tempFile to $it: $e")
          tempFile.delete()
        }
      }
    }
  }

  fun invalidateDepsFiles(syncInfo: SyncInfo) {
    // Modules that share a root map to the same resolved.deps path, and distinct keeps only one of
    // each, e.g. three modules over two roots give two files.
    val vFiles =
      syncInfo.modules.map { module -> module.root.resolve("resolved.deps") }.distinct().toTypedArray()
    // The three false flags request a synchronous, non-recursive refresh that does not reload
    // children.
    VfsUtil.markDirtyAndRefresh(false, false, false, *vFiles)
  }


  override fun requestSyncProject(reason: ProjectSystemSyncManager.SyncReason): ListenableFuture<ProjectSystemSyncManager.SyncResult> {
    publishSyncRequested(reason)
    // The request event carries the caller's reason, while the finish event always uses the
    // PROJECT_SYSTEM trigger.
    return syncProject(LightbuildSyncFinishedEvent.Trigger.PROJECT_SYSTEM)
  }

  fun syncProject(trigger: LightbuildSyncFinishedEvent.Trigger): ListenableFuture<ProjectSystemSyncManager.SyncResult> {
    // Taken before the task is queued, so the reported durations include any wait before the task
    // starts.
    val syncStartTime = System.currentTimeMillis()
    val future = SettableFuture.create<ProjectSystemSyncManager.SyncResult>()
    // The false argument makes the task non-cancellable from the progress UI.
    val task = object : Task.Backgroundable(project, "Configuration", false) {

      override fun run(indicator: ProgressIndicator) {
        indicator.text = "Loading project configuration…"
        val syncInfo = exportSyncInfo()
        afterSync(syncInfo)
        indicator.text = "Configuring project modules…"
        val (syncResult, info) = updateProjectState(syncInfo, syncStartTime)
        publishSyncFinished(trigger, info)
        future.set(syncResult)
      }

      // Any throwable from export or update lands here: analytics gets a FAILURE event and the
      // returned future fails with the same error.
      override fun onThrowable(error: Throwable) {
        publishSyncFinished(trigger, null)
        future.setException(error)
        LOG.error("Lightbuild project sync failed", error)
      }
    }
    // For a background task this normally returns at once, so callers get a future that may still
    // be pending.
    ProgressManager.getInstance().run(task)
    return future
  }

  private fun publishSyncRequested(reason: ProjectSystemSyncManager.SyncReason) {
    val syncRequestedEvent = LightbuildSyncRequestedEvent.newBuilder()
      .setTrigger(reason.forStats)
    val event = AndroidStudioEvent.newBuilder()
      .setCategory(AndroidStudioEvent.EventCategory.PROJECT_SYSTEM)
      .setKind(AndroidStudioEvent.EventKind.LIGHTBUILD_SYNC_REQUESTED_EVENT)
      .setLightbuildSyncRequestedEvent(syncRequestedEvent)
    UsageTracker.log(event)
  }

  private fun publishSyncFinished(trigger: LightbuildSyncFinishedEvent.Trigger, syncFinishedInfo: SyncFinishedInfo?) {
    // A null info gives result FAILURE and a duration of -1, with no module or dependency counts.
    val succeed = syncFinishedInfo?.success ?: false
    val totalDurationMs = syncFinishedInfo?.durationMs ?: -1
    val result =
      if (succeed) LightbuildSyncFinishedEvent.Result.SUCCESS
      else LightbuildSyncFinishedEvent.Result.FAILURE
    val syncFinishedEvent = LightbuildSyncFinishedEvent.newBuilder()
      .setTrigger(trigger)
      .setResult(result)
      .setTotalDurationMs(totalDurationMs)

    syncFinishedInfo?.also {
      syncFinishedEvent
        .setModulesCount(syncFinishedInfo.syncInfo.modules.size)
        .setDependenciesCount(syncFinishedInfo.syncInfo.libraries.size + syncFinishedInfo.syncInfo.androidLibraries.size)
    }
    val event = AndroidStudioEvent.newBuilder()
      .setCategory(AndroidStudioEvent.EventCategory.PROJECT_SYSTEM)
      .setKind(AndroidStudioEvent.EventKind.LIGHTBUILD_SYNC_FINISHED_EVENT)
      .setLightbuildSyncFinishedEvent(syncFinishedEvent)
    UsageTracker.log(event)
  }

  override fun isSyncInProgress(): Boolean = false

  override fun isSyncNeeded(): Boolean = false

  /**
   * Stays UNKNOWN until the first assignment of lastKnownSyncResult.
   */
  override fun getLastSyncResult(): SyncResult = lastKnownSyncResult ?: SyncResult.UNKNOWN

  private fun createRunConfigurations(project: Project, syncInfo: SyncInfo) {
    val runManager = RunManager.getInstance(project)
    val factory: ConfigurationFactory =
      AndroidRunConfigurationType.getInstance().getFactory()

    // Only Android app source-set modules that do not already have a run configuration of the same
    // name qualify, so existing configurations are never replaced.
    syncInfo.modules.filter { moduleInfo ->
      moduleInfo is SourceSetModuleInfo
          && moduleInfo.platformInfo is AndroidPlatformInfo.AppModuleInfo
          && runManager.findConfigurationByName(moduleInfo.name) == null
    }
      .mapNotNull { moduleInfo ->
        project.modules.firstOrNull { moduleInfo.name == it.name }
      }
      .forEach { module ->
        val settings = runManager.createConfiguration(module.name, factory)
        val configuration = settings.configuration as AndroidRunConfiguration
        configuration.setModule(module)
        // Adds an enabled make step so the module is compiled before every launch of the new
        // configuration.
        val compileStep = CompileStepBeforeRun.MakeBeforeRunTask()
        compileStep.isEnabled = true
        configuration.beforeRunTasks += compileStep

        runManager.addConfiguration(settings)
      }

    // Set the first app module as the selected run configuration
    syncInfo.modules.firstOrNull { moduleInfo ->
      moduleInfo is SourceSetModuleInfo && moduleInfo.platformInfo is AndroidPlatformInfo.AppModuleInfo
    }?.also {
      // The first app module's configuration, whether it already existed or was just created,
      // becomes the selected one on every sync; if none exists the selection is left unchanged.
      runManager.findConfigurationByName(it.name)?.also {
        runManager.selectedConfiguration = it
      }
    }
  }

  private fun populateModules(context: Context) {
    // Every ModuleInfo becomes a JAVA_MODULE entity that starts with no dependencies. Its sources,
    // dependencies and facets are attached before it is added to the context storage, so an entity
    // is never stored half-filled.
    context.syncInfo.modules.forEach { moduleInfo ->
      val module =
        ModuleEntity(
          moduleInfo.name,
          emptyList(),
          context.entitySource
        ) {
          type = ModuleTypeId("JAVA_MODULE")
        }
      populateSources(context, moduleInfo, module)
      populateDependencies(context, moduleInfo, module)
      populateAndroidFacet(context, moduleInfo, module)
      populateKotlinFacet(context, moduleInfo, module, context.syncInfo.projectLevelKotlinInfo)
      context.storage.addEntity(module)
    }
  }

}
