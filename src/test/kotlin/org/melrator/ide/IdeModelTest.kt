/*
 * Drives the IDE model library end to end on a fresh copy of the sample folder for each test:
 * opening the project, parsing modules, exporting sync info and writing lockfiles. Before each
 * test the sample is copied into a JUnit temp directory, and the lightbuild.cache.dir system
 * property points at a cache beside it; clearCache removes that property afterwards. Results come
 * back through three collectors. reporter keeps the problems reported while the project is used,
 * Recorder keeps what an export tells its listener, and Stream keeps per-module parse results,
 * warnings and errors. The lists and the map are synchronized wrappers, so the checks do not
 * depend on the callbacks arriving on one thread.
 */
package org.melrator.ide

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.IdeApi
import org.melrator.ide.api.ModuleParsingStream
import org.melrator.ide.api.ProjectModel
import org.melrator.ide.api.model.schema.DependencyInfo
import org.melrator.ide.api.model.schema.DependencyInfo.DependencyTarget
import org.melrator.ide.api.model.schema.JvmPlatformInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo

/** The IDE model library on a copy of the sample workspace, through IdeApi as the plug-in's sync calls it. */
class IdeModelTest {
    /**
     * JUnit Jupiter injects a new directory for each test, so every test works on its own
     * workspace copy and cache. The field is lateinit because the value arrives after
     * construction.
     */
    @TempDir
    lateinit var tmp: File
    /**
     * This is a getter rather than a stored value because tmp is set only after construction, and
     * reading it in an initializer would throw.
     */
    private val workspace get() = tmp.resolve("sample")
    /**
     * Only the severity and message of each report are kept, joined as one string, and tests
     * search these strings by substring.
     */
    private val problems = Collections.synchronizedList(mutableListOf<String>())
    private val reporter = object : ProblemReporter {
        override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?, detail1: Any?, detail2: Any?) {
            problems += "$severity $message"
        }
    }

    /** Records what an export tells its listener. */
    private class Recorder : ExportOutputListener {
        val messages = Collections.synchronizedList(mutableListOf<String>())
        val errors = Collections.synchronizedList(mutableListOf<String>())
        /**
         * Holds the last sync info delivered. sameAsPartialSyncInfo is ignored, so a later call
         * replaces an earlier one.
         */
        var syncInfo: SyncInfo? = null
        override fun onNewMessage(message: String) { messages += message }
        override fun onNewErrorMessage(message: String) { errors += message }
        override fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) { this.syncInfo = syncInfo }
    }

    private class Stream : ModuleParsingStream {
        val warnings = Collections.synchronizedList(mutableListOf<String>())
        val errors = Collections.synchronizedList(mutableListOf<String>())
        /**
         * Keyed by module name, so a second result for the same module replaces the first. Tests
         * read the keys to see that each module finished, even those left without a model.
         */
        val results = Collections.synchronizedMap(mutableMapOf<String, ModuleParsingStream.ModuleParsingResult>())
        override fun moduleParsingStarted(moduleName: String) {}
        override fun warning(moduleName: String, warning: String) { warnings += "$moduleName: $warning" }
        override fun error(moduleName: String, error: String) { errors += "$moduleName: $error" }
        override fun moduleParsingFinished(result: ModuleParsingStream.ModuleParsingResult) { results[result.moduleName] = result }
    }

    @BeforeTest
    fun copySample() {
        // The relative path resolves against the working directory, so tests must run where the
        // sample folder is. copyRecursively throws if a target file exists, which cannot happen in
        // a fresh tmp.
        File("sample").copyRecursively(workspace)
        // Set before any open call. The tests then expect downloaded artifacts under tmp/cache and
        // look for them there.
        System.setProperty("lightbuild.cache.dir", tmp.resolve("cache").path)
    }

    @AfterTest
    fun clearCache() {
        System.clearProperty("lightbuild.cache.dir")
    }

    /**
     * Each call builds a new ProjectModel from the files on disk, so edits a test makes to the
     * workspace beforehand are seen.
     */
    private fun open(): ProjectModel = IdeApi.create().openProject(workspace.toPath(), reporter)

    /**
     * also hands back the recorder after export has filled it, so callers can read its messages,
     * errors and syncInfo directly.
     */
    private fun export(): Recorder = Recorder().also { open().export(it) }

    /**
     * Gives the lockfile path of a module; lock("app") is tmp/sample/app/resolved.deps. The file
     * need not exist, and some tests check just that.
     */
    private fun lock(module: String) = workspace.resolve("$module/resolved.deps")

    @Test
    fun `parses every module of the workspace into its model`() {
        val project = open()
        val stream = Stream()
        project.parseModules(stream, project.modulesList())

        // The order of modulesList is checked, not only its content.
        assertEquals(listOf("app", "lib", "app-test"), project.modulesList())
        assertEquals(setOf("app", "lib", "app-test"), stream.results.keys)
        // assertNotNull returns its argument, so lib is the non-null model for the checks below.
        val lib = assertNotNull(stream.results.getValue("lib").model)
        assertEquals("android" to "library", lib.plugins.platform to lib.plugins.type)
        assertEquals(listOf("main", "test", "androidTest"), lib.plugins.sourceSets.map { it.name })
        assertEquals(emptyList(), stream.warnings + stream.errors)
    }

    @Test
    fun `a module without lightbuild yaml warns and unreadable yaml is an error`() {
        workspace.resolve("docs").mkdirs()
        // lock("lib").parentFile is the lib module folder. The unclosed bracket makes its yaml
        // unreadable.
        lock("lib").parentFile.resolve("lightbuild.yaml").writeText("platform: [android\n")
        val stream = Stream()
        open().parseModules(stream, listOf("docs", "lib"))

        // docs gets a warning and lib an error. Both still finish with a result entry, because
        // getValue below would throw on a missing key.
        assertContains(stream.warnings.single(), "docs: Warning : no \"lightbuild.yaml\" build file found in module docs")
        assertContains(stream.errors.single(), "lib: ERROR: lib build file at")
        assertNull(stream.results.getValue("docs").model)
        assertNull(stream.results.getValue("lib").model)
    }

    @Test
    fun `a module of an unknown platform is reported and left out of the export`() {
        val config = workspace.resolve("app-test/lightbuild.yaml")
        // Switching the platform to one with no plugin must fail parsing for this module alone and
        // keep it out of the export.
        config.writeText(config.readText().replace("platform: android", "platform: ios"))
        val stream = Stream()
        open().parseModules(stream, listOf("app-test"))

        assertContains(stream.errors.single(), "applies platform plugin ios which cannot be loaded")
        assertNull(stream.results.getValue("app-test").model)
        assertTrue(problems.any { "cannot find plugin for platform: `ios`" in it }, "$problems")
        // export opens the project again from disk, so the edited config applies there too.
        // Modules are named module.sourceSet, hence startsWith.
        assertFalse(export().syncInfo!!.modules.any { it.name.startsWith("app-test") })
    }

    @Test
    fun `resolves lockfiles transitively with one version per artifact, then leaves them unchanged`() {
        val first = export()

        val updated = first.messages.filter { it.startsWith("Updated") }
        // Each Updated message ends in a lockfile path, and its parent folder name gives the
        // module. The test expects lib's lockfile before app's and app-test's.
        assertEquals(listOf("lib", "app", "app-test"), updated.map { File(it.removePrefix("Updated ")).parentFile.name })
        val lock = lock("app").readText()
        // greeting 1.0.0 asks for text-utils 1.0.0, widgets 2.0.0 for 1.1.0: the higher one is kept.
        assertContains(lock, "id: com.example.sample:text-utils\n    requestedVersion: 1.0.0\n    resolvedVersion: 1.1.0\n")
        assertContains(lock, "- id: com.example.sample:logging\n      compile: 'off'\n      runtime: public\n")
        val cached = tmp.resolve("cache/com/example/sample/widgets/2.0.0")
        assertTrue(cached.resolve("widgets-2.0.0/AndroidManifest.xml").isFile)
        // The lockfile must record the SHA-256 of the cached aar as lowercase hex, two digits per
        // byte.
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(cached.resolve("widgets-2.0.0.aar").readBytes())
        assertContains(lock, "sha256: " + sha.joinToString("") { "%02x".format(it) })

        val stamp = lock("app").lastModified()
        // Backdating the lockfile by 5 seconds shows whether the second export rewrites it. An
        // untouched file keeps stamp - 5000, while a rewrite would stamp the current time.
        lock("app").setLastModified(stamp - 5_000)
        val second = export()
        assertEquals(emptyList(), second.messages.filter { it.startsWith("Updated") })
        assertEquals(stamp - 5_000, lock("app").lastModified())
        assertEquals(emptyList(), first.errors + second.errors)
    }

    @Test
    fun `an unresolvable artifact answers ERROR, is reported and writes no lockfile`() {
        val config = workspace.resolve("app/lightbuild.yaml")
        // The test expects this version to be absent from the sample repository, so resolution of
        // app must fail.
        config.writeText(config.readText().replace("widgets:2.0.0", "widgets:9.9.9"))
        val recorder = export()

        assertContains(recorder.errors.single(), "Cannot resolve com.example.sample:widgets:9.9.9 from file:")
        assertFalse(lock("app").exists())
        // lib's lockfile is still written, so a failure in app does not stop the other modules.
        assertTrue(lock("lib").exists())
    }

    @Test
    fun `a lockfile goes stale when its module or a module it depends on changes`() {
        val project = open()
        // Before any export no lockfile has been written, so the check must fail.
        assertFalse(project.areLockFilesUpToDate())
        project.export(tmp.resolve("sync.json"))
        assertTrue(project.areLockFilesUpToDate())

        // Moving lib's config 10 seconds into the future makes it newer than the lockfiles just
        // written, which must make the check fail again.
        workspace.resolve("lib/lightbuild.yaml").setLastModified(System.currentTimeMillis() + 10_000)
        assertFalse(project.areLockFilesUpToDate())
    }

    @Test
    fun `exports the sync model as JSON`() {
        val output = tmp.resolve("sync.json")
        open().export(output)

        val json = output.readText()
        // Source set modules are named module.sourceSet: app has main here, while lib has main,
        // test and androidTest.
        for (name in listOf("app.main", "lib.main", "lib.test", "lib.androidTest", "app-test.main")) assertContains(json, "\"name\": \"$name\"")
        assertContains(json, "\"type\": \"androidAppModuleInfo\"")
        assertContains(json, "\"task\": \"app:app-debug.apk\"")
        // These match the exact JSON layout, including newline and indentation, so a change in the
        // writer's pretty-printing breaks them.
        assertContains(json, "\"lightbuildInfo\": {\n        \"version\": \"0.1.0\"")
        assertContains(json, "\"JOBS\": 2")
    }

    @Test
    fun `a module of another platform names each source set in its platform info`() {
        val tool = workspace.resolve("tool")
        // The plugin.yaml under the module's resources declares a demo platform whose library type
        // has a lib target with main and a test target with test. Each source set's platform info
        // must name its own set.
        tool.resolve("src/main/resources/META-INF/lightbuild").apply { mkdirs() }.resolve("plugin.yaml").writeText("""
            plugin:
              id: demo
              capabilities:
                platform: demo
                types:
                  - library:
                      implementationClass: demo.LibraryPlugin
                      targets:
                        lib:
                          sourceSets:
                            main: { type: code }
                        test:
                          isTest: true
                          sourceSets:
                            test: { type: code }
        """.trimIndent())
        tool.resolve("lightbuild.yaml").writeText("platform: demo\ntype: library\n")
        val config = workspace.resolve("project.lightbuild.yaml")
        // The replace needs the exact line "  - app-test\n" in the project file. Without it the
        // tool module is never added and the map below comes out empty.
        config.writeText(config.readText().replace("  - app-test\n", "  - app-test\n  - tool\n"))

        // The cast below throws if a tool source set carries another kind of platform info.
        val platformInfos = export().syncInfo!!.modules.filterIsInstance<SourceSetModuleInfo>().filter { it.name.startsWith("tool.") }
        assertEquals(mapOf("tool.main" to "main", "tool.test" to "test"),
            platformInfos.associate { it.name to (it.platformInfo as JvmPlatformInfo).sourceSetName })
    }

    @Test
    fun `jar and aar libraries get their own lists and edges`() {
        val syncInfo = export().syncInfo!!

        // idePath is taken as group:artifact, and substringAfter(':') keeps the artifact, so
        // com.example.sample:logging gives logging. The jar libraries are listed here, while the
        // aar widgets is the single entry of androidLibraries.
        assertEquals(listOf("greeting", "logging", "test-kit", "text-utils"), syncInfo.libraries.map { it.idePath.substringAfter(':') })
        // This is Kotlin's File.startsWith, a path-prefix check, so every jar must lie inside the
        // test's cache.
        assertTrue(syncInfo.libraries.all { it.jarFile.isFile && it.jarFile.startsWith(tmp.resolve("cache")) })
        val widgets = syncInfo.androidLibraries.single()
        assertTrue(widgets.libraryDir.resolve("classes.jar").isFile)
        val appEdges = syncInfo.dependencies.filter { it.from == "app.main" }.map { it.target }
        assertContains(appEdges, DependencyTarget.AndroidLibrary("com.example.sample:widgets", DependencyInfo.Scope.COMPILE, false))
        assertContains(appEdges, DependencyTarget.Library("com.example.sample:logging", DependencyInfo.Scope.RUNTIME, false))
        assertContains(appEdges, DependencyTarget.Module("lib.main", DependencyInfo.Scope.COMPILE, false))
    }

    @Test
    fun `a test source set depends on its module's main`() {
        val edges = export().syncInfo!!.dependencies

        // The test source set gets an edge to its own main plus test-kit. The last check makes
        // sure test-kit never reaches lib.main.
        assertContains(edges, DependencyInfo("lib.test", DependencyTarget.Module("lib.main", DependencyInfo.Scope.COMPILE)))
        assertContains(edges, DependencyInfo("lib.test", DependencyTarget.Library("com.example.sample:test-kit", DependencyInfo.Scope.COMPILE, false)))
        assertFalse(edges.any { it.from == "lib.main" && it.target.targetName.endsWith("test-kit") })
    }
}
