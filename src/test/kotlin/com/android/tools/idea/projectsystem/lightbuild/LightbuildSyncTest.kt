/*
 * Checks what a Lightbuild sync of the sample copy leaves in the IDE. This covers modules,
 * dependencies, facets and libraries in the workspace model, the SDK table, the run configurations
 * and the sync file. It also checks the result published on the sync topic, and the usage event
 * when the export fails. published() has to be called before sync(), because it only collects
 * results that arrive after it connects. tearDown clears the flag override and the cache property
 * that openSampleCopy sets.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncReason
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResultListener
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.run.AndroidRunConfiguration
import com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent
import com.intellij.execution.RunManager
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.jps.entities.SdkDependency
import java.io.File
import java.util.concurrent.ExecutionException
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class LightbuildSyncTest {
  @TempDir
  lateinit var tmp: File

  private val workspace get() = tmp.resolve("sample")

  @BeforeTest
  fun setUp() {
    StudioFlags.LIGHTBUILD_ENABLE.override(true)
    PluginLoader.loadPlugins()
  }

  @AfterTest
  fun tearDown() {
    StudioFlags.LIGHTBUILD_ENABLE.clearOverride()
    System.clearProperty("lightbuild.cache.dir")
  }

  /**
   * Returns the sync future. Callers block with get(), which throws ExecutionException when the
   * sync fails.
   */
  private fun Project.sync() = getProjectSystem().getSyncManager().requestSyncProject(SyncReason.USER_REQUEST)

  /**
   * Returns the module entities of the current snapshot, keyed by name.
   */
  private fun Project.modulesByName() = workspaceModel.currentSnapshot.entities(ModuleEntity::class.java).associateBy { it.name }

  /** Each published result, with the last sync result that the listener reads from the manager. */
  private fun Project.published(): List<Pair<SyncResult, SyncResult>> = mutableListOf<Pair<SyncResult, SyncResult>>().also { results ->
    messageBus.connect().subscribe(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC, object : SyncResultListener {
      override fun syncEnded(result: SyncResult) {
        // Reading the manager inside the listener shows whether it had already stored the result
        // when the topic fired.
        results += result to getProjectSystem().getSyncManager().getLastSyncResult()
      }
    })
  }

  @Test
  fun `a sync of the sample fills the workspace model, the SDK table and the run configurations`() {
    val project = openSampleCopy(tmp)
    val published = project.published()

    assertEquals(SyncResult.SUCCESS, project.sync().get())

    val projectSystem = assertIs<LightbuildProjectSystem>(project.getProjectSystem())
    assertEquals(listOf(SyncResult.SUCCESS to SyncResult.SUCCESS), published)
    val modules = project.modulesByName()
    // There are nine modules: sample, one per Lightbuild module and one per source set. lib alone
    // has three source sets.
    assertEquals(setOf("sample", "app", "app.main", "lib", "lib.main", "lib.test", "lib.androidTest", "app-test", "app-test.main"), modules.keys)
    val app = modules.getValue("app.main")
    // The content root of app.main is its src/main folder in the copy, given as a file URL with
    // forward slashes.
    assertEquals("file://${workspace.invariantSeparatorsPath}/app/src/main", app.contentRoots.single().url)
    // app.main depends on lib.main in COMPILE scope, not exported, with the last flag false.
    assertTrue(app.dependencies.contains(ModuleDependency(ModuleId("lib.main"), false, DependencyScope.COMPILE, false)))
    val widgets = app.dependencies.filterIsInstance<LibraryDependency>().single { it.library.name == "com.example.sample:widgets" }
    assertEquals(DependencyScope.COMPILE, widgets.scope)
    // The only SDK dependency is the Android SDK named for API 35.
    assertEquals("Android SDK (android-35)", app.dependencies.filterIsInstance<SdkDependency>().single().sdk.name)
    // Maps each Android facet's kind setting to its module. Each of the five source set modules
    // has one, and lib has none.
    assertEquals(mapOf("application" to "app.main", "library" to "lib.main", "hostTest" to "lib.test", "deviceTest" to "lib.androidTest", "test" to "app-test.main"),
      modules.values.flatMap { m -> m.facets.filter { it.name == "Android" }.map { it.configuration.getValue("kind") to m.name } }.toMap())
    assertTrue(modules.getValue("lib").facets.isEmpty())
    assertTrue(modules.getValue("lib.main").facets.any { it.name == "Kotlin" })

    val libraries = project.workspaceModel.currentSnapshot.entities(LibraryEntity::class.java).associateBy { it.name }
    // An Android library is added through its extracted classes.jar, and a jar library through its
    // own file. Both roots are jar URLs ending in "!/".
    assertTrue(libraries.getValue("com.example.sample:widgets").roots.single().url.endsWith("/classes.jar!/"))
    assertTrue(libraries.getValue("com.example.sample:greeting").roots.single().url.endsWith("/greeting-1.0.0.jar!/"))
    val sdks = ProjectJdkTable.getInstance().allJdks.map { it.name }
    // The sync adds the Android SDK and at least one JDK to the global table.
    assertTrue("Android SDK (android-35)" in sdks && sdks.any { it.startsWith("JDK (") })

    val runManager = RunManager.getInstance(project)
    // There is exactly one run configuration, for app.main, and it is the selected one.
    val settings = runManager.allSettings.single()
    val module = (settings.configuration as AndroidRunConfiguration).configurationModule.module!!
    assertEquals("app.main", projectSystem.getModuleInfo(module)?.name)
    assertEquals(settings, runManager.selectedConfiguration)
    // The sync file names app.main, so the export ran and was stored.
    assertTrue(LightbuildSyncFileUtils.getLightbuildSyncFile(project)!!.readText().contains("\"app.main\""))
  }

  @Test
  fun `a failed export publishes FAILURE`() {
    val project = openSampleCopy(tmp)
    val published = project.published()
    assertIs<LightbuildProjectSystem>(project.getProjectSystem())
    // Deleting the project config makes the export fail.
    workspace.resolve("project.lightbuild.yaml").delete()
    // Events logged before this sync are counted, so only this sync's events are checked.
    val events = UsageTracker.events.size

    assertFailsWith<ExecutionException> { project.sync().get() }

    // FAILURE is published once, and the manager already holds it when the topic fires.
    assertEquals(listOf(SyncResult.FAILURE to SyncResult.FAILURE), published)
    assertEquals(SyncResult.FAILURE, project.getProjectSystem().getSyncManager().getLastSyncResult())
    val finished = UsageTracker.events.drop(events).mapNotNull { it.lightbuildSyncFinishedEvent }.single()
    assertEquals(LightbuildSyncFinishedEvent.Result.FAILURE, finished.result)
    // A failed first sync leaves no modules in the workspace model.
    assertTrue(project.modulesByName().isEmpty())
  }

  @Test
  fun `a second sync keeps one run configuration per app module and replaces the modules`() {
    val project = openSampleCopy(tmp)
    project.sync().get()
    // This is the configuration from the first sync; the second sync must keep this same one
    // rather than add another.
    val first = RunManager.getInstance(project).allSettings.single()

    assertEquals(SyncResult.SUCCESS, project.sync().get())

    assertEquals(listOf(first), RunManager.getInstance(project).allSettings)
    // The count stays at nine, so the old modules were replaced, not duplicated.
    assertEquals(9, project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java).count())
  }
}
