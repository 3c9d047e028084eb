/*
 * Picks an example job from the command line and holds the sync job. The sync job opens a copy of
 * the sample, prints what each loaded plug-in registered, syncs, and dumps the resulting project
 * model. printProjectModel reads the workspace model snapshot, the SDK table, the run manager, the
 * sync file, the refreshed files and the usage events. It prints paths through relative, so it
 * must run after openSampleProject; relative reads the lateinit ExampleHost.workspace, which
 * throws until that call sets it.
 */
package com.android.tools.idea.projectsystem.lightbuild.example

import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.LightbuildSyncFileUtils
import com.android.tools.idea.run.AndroidRunConfiguration
import com.intellij.execution.RunManager
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import java.io.File
import com.android.tools.idea.projectsystem.lightbuild.example.ExampleHost.relative

/**
 * Plays the host IDE for the plug-in's jobs on a copy of the sample workspace (`sample/`, or the
 * folder given after the job name). Jobs: the names in the `when` below.
 */
fun main(args: Array<String>) {
  // With no arguments the job is sync on the sample folder; an unknown name reaches error, which
  // throws IllegalStateException.
  val job = args.firstOrNull() ?: "sync"
  val sample = File(args.getOrNull(1) ?: "sample")
  when (job) {
    "sync" -> syncJob(sample)
    "host-test" -> hostTestJob(sample)
    "device-test-modules" -> deviceTestModulesJob(sample)
    "device-test-xml" -> deviceTestXmlJob(sample)
    "device-test" -> deviceTestJob(sample, STAND_IN_DEVICES)
    "device-test-no-devices" -> deviceTestJob(sample, emptyList())
    "build-apk" -> buildApkJob(sample)
    "build-bundle" -> buildBundleJob(sample)
    "build-signed-bundle" -> buildSignedBundleJob(sample)
    "no-bundle" -> noBundleJob(sample)
    "unsupported-notice" -> unsupportedNoticeJob(sample, lightbuildEnabled = false, screenshot = args.getOrNull(2)?.let(::File))
    "unsupported-notice-enabled" -> unsupportedNoticeJob(sample, lightbuildEnabled = true, screenshot = null)
    else -> error("Unknown job $job")
  }
}

/** Opens the sample, lets the provider pick the project system, syncs, and prints the project model. */
fun syncJob(sample: File) {
  val project = ExampleHost.openSampleProject(sample)
  PluginLoader.loadedPlugins.forEach { plugin ->
    println("== Plug-in ${plugin.id} loaded from plugin.xml")
    plugin.extensions.forEach { (point, implementation) -> println("  extension $point: ${implementation.substringAfterLast('.')}") }
    plugin.services.forEach { println("  service ${it.substringAfterLast('.')}") }
    plugin.notificationGroups.forEach { println("  notification group \"$it\"") }
  }
  val projectSystem = project.getProjectSystem()
  println("== Project system for ${project.name}: ${projectSystem.javaClass.simpleName}")
  // Subscribing before requestSyncProject lets the listener receive the result that this very sync
  // publishes on the topic.
  project.messageBus.connect().subscribe(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC, object : ProjectSystemSyncManager.SyncResultListener {
    override fun syncEnded(result: ProjectSystemSyncManager.SyncResult) = println("  published on the sync topic: $result")
  })
  // get() blocks until the sync future completes, so the model printed below is the one left by
  // this sync.
  val result = projectSystem.getSyncManager().requestSyncProject(ProjectSystemSyncManager.SyncReason.PROJECT_LOADED).get()
  println("== Sync result: $result (last sync result: ${projectSystem.getSyncManager().getLastSyncResult()})")
  printProjectModel(project)
}

/**
 * Prints each section in the order its source returns entries. Paths from content roots, source
 * roots, facet values, library roots, SDK homes, the sync file and refreshed files all go through
 * relative.
 */
fun printProjectModel(project: Project) {
  val snapshot = project.workspaceModel.currentSnapshot
  println("== Modules")
  snapshot.entities(ModuleEntity::class.java).forEach { module ->
    println("  ${module.name}")
    module.contentRoots.forEach { root ->
      println("    content root ${relative(root.url)}" + root.excludedUrls.joinToString("") { ", excluded ${relative(it)}" })
      root.sourceRoots.forEach { println("      ${it.rootTypeId.name}: ${relative(it.url)}") }
    }
    module.dependencies.forEach { println("    dependency $it") }
    module.facets.forEach { facet -> println("    facet ${facet.name}: ${facet.configuration.mapValues { relative(it.value) }}") }
  }
  println("== Libraries")
  snapshot.entities(LibraryEntity::class.java).forEach { library ->
    println("  ${library.name}: ${library.roots.joinToString { relative(it.url) }}")
  }
  println("== SDK table")
  ProjectJdkTable.getInstance().allJdks.forEach { println("  ${it.name} [${it.sdkType}] ${it.homePath?.let(::relative)}") }
  println("== Run configurations")
  val runManager = RunManager.getInstance(project)
  runManager.allSettings.forEach { settings ->
    val configuration = settings.configuration
    // Only an AndroidRunConfiguration yields a module name here; any other configuration type, or
    // one with no module, prints "module null".
    val module = (configuration as? AndroidRunConfiguration)?.configurationModule?.module?.name
    println("  ${settings.name}: ${configuration.javaClass.simpleName}, module $module, before run ${configuration.beforeRunTasks}")
  }
  println("  selected: ${runManager.selectedConfiguration}")
  val syncFile = LightbuildSyncFileUtils.getLightbuildSyncFile(project)
  // A null sync file prints "null (missing bytes)", a file that does not exist prints its path
  // with "missing", and an existing one prints its length.
  println("== Sync file ${syncFile?.path?.let(::relative)} (${syncFile?.takeIf { it.exists() }?.length() ?: "missing"} bytes)")
  println("== Refreshed files")
  VfsUtil.refreshedFiles.forEach { println("  ${relative(it.path)}") }
  println("== Usage events")
  // Each event prints its requested payload if set, else its finished payload, else null.
  UsageTracker.events.forEach { event ->
    println("  ${event.kind}: ${event.lightbuildSyncRequestedEvent ?: event.lightbuildSyncFinishedEvent}")
  }
}
