/*
 * Checks how PluginManager resolves modules to platform plugins, targets, outputs and source sets,
 * and how it reports problems. Some tests add manifests under a local META-INF/lightbuild folder,
 * which the pluginManager helper loads alongside the built-in ones. Lookups that fail return null
 * and add one entry to the recording reporter.
 */
package com.android.tools.lightbuild

import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PluginManagerTest {
  private val workspace = createTempDirectory().toFile()
  private val reporter = RecordingReporter()

  /**
   * The path matches the folder pluginManager reads for each local directory passed to it, and the
   * text is trimmed of indentation first.
   */
  private fun localManifest(name: String, text: String) =
    File(workspace, "local/META-INF/lightbuild/$name").apply { parentFile.mkdirs(); writeText(text.trimIndent()) }

  @Test
  fun `a library module resolves to the Android plugin's targets, outputs and source sets`() {
    val dir = File(workspace, "libs/core")
    val (config, raw) = writeModule(dir, """
      platform: android
      type: library
      android:
        dependencies:
          module: [libs/base]
          maven: [a.b:c:1.0]
    """, reporter)

    val module = assertNotNull(pluginManager(reporter).resolveModule("libs/core", dir.toPath(), config, raw))

    assertEquals(emptyList(), reporter.problems.map { it.message })
    assertEquals("com.android.tools.lightbuild.android", module.platformPlugin.id)
    // The target name joins the module path and a file name in which the path's slash becomes a
    // dash, so libs/core gives libs-core.aar; the two test targets follow it.
    assertEquals(listOf("libs/core:libs-core.aar", "libs/core:hostTest", "libs/core:deviceTest"), module.resolvedTargets.map { it.name })
    val aar = module.resolvedTargets.first()
    // The absolute output file is the module directory resolved against the output's relative
    // location.
    assertEquals(dir.toPath().resolve("build/outputs/aar/libs-core.aar"), aar.absoluteOutputFile)
    assertEquals(listOf("build/outputs/aar/libs-core.aar"), aar.outputs.map { it.outputLocation })
    assertEquals(mapOf("classes" to listOf(dir.toPath().resolve("build/intermediates/classes/libs-core"))),
      aar.intermediates.associate { it.name to it.paths })
    // Each target contributes one source set, in the order main, test, androidTest.
    assertEquals(listOf("main", "test", "androidTest"), module.resolvedTargets.flatMap { t -> t.applicableSourceSets.map { it.name } })
    assertEquals(listOf("kotlin", "java", "res", "assets"), aar.applicableSourceSets.single().folders.map { it.config.name })
    assertEquals(listOf("libs/base"), module.localModuleDependencies)
  }

  @Test
  fun `an application module gets one target per output and packaging profile`() {
    val dir = File(workspace, "app")
    val (config, raw) = writeModule(dir, "platform: android\ntype: application", reporter)

    val module = assertNotNull(pluginManager(reporter).resolveModule("app", dir.toPath(), config, raw))

    // Targets come in order of output, with the profiles inside each: both apk profiles first,
    // then both aab profiles.
    assertEquals(listOf("app:app-debug.apk", "app:app-release.apk", "app:app-debug.aab", "app:app-release.aab"),
      module.resolvedTargets.map { it.name })
    assertEquals(listOf("debug", "release"), module.resolvedTargets.first().outputs.map { it.packagingProfile?.name })
  }

  @Test
  fun `a packaged target's output file follows the output's own location`() {
    // The target's own outputLocation starts with out/ and the zip output's starts with dist/, so
    // the assertion can tell which one was used.
    localManifest("plugin.yaml", """
      plugin:
        id: demo
        capabilities:
          platform: demo
          types:
            - application:
                implementationClass: demo.AppPlugin
                targets:
                  bin:
                    outputLocation: out/{profile}/{module}.{extension}
                    outputs:
                      zip:
                        extensionName: zip
                        outputLocation: dist/{profile}/{module}-{profile}.{extension}
                    packaging:
                      debug: {}
    """)
    val dir = File(workspace, "app")
    val (config, raw) = writeModule(dir, "platform: demo\ntype: application", reporter)

    val module = assertNotNull(pluginManager(reporter, File(workspace, "local")).resolveModule("app", dir.toPath(), config, raw))

    val target = module.resolvedTargets.single()
    // With one output and one profile there is a single target, and {module}-{profile}.{extension}
    // gives app-debug.zip.
    assertEquals("app:app-debug.zip", target.name)
    assertEquals(dir.toPath().resolve(target.outputs.single().outputLocation), target.absoluteOutputFile)
  }

  @Test
  fun `a platform and type no plugin serves is reported`() {
    val manager = pluginManager(reporter)

    // An unknown type on a known platform and an unknown platform each return null and report one
    // message naming the module, platform and type.
    assertNull(manager.getPlatformPluginFor("m", "android", "wearable"))
    assertNull(manager.getPlatformPluginFor("m", "ios", "application"))

    assertEquals(
      listOf(
        "Module `m`: cannot find plugin for platform: `android` and type `wearable`",
        "Module `m`: cannot find plugin for platform: `ios` and type `application`",
      ),
      reporter.problems.map { it.message },
    )
  }

  @Test
  fun `two plugins serving the same platform and type are reported, not picked`() {
    // This manifest serves the same android library pair as the built-in plugin, so the lookup is
    // ambiguous.
    localManifest("plugin.yaml", """
      plugin:
        id: other.android
        capabilities:
          platform: android
          types:
            - library: { implementationClass: other.LibraryPlugin }
    """)

    assertNull(pluginManager(reporter, File(workspace, "local")).getPlatformPluginFor("m", "android", "library"))
    val message = reporter.problems.single().message
    // The single message names both plugin ids.
    assertTrue("com.android.tools.lightbuild.android" in message && "other.android" in message, message)
  }

  @Test
  fun `an unknown optional feature is reported and left out`() {
    val dir = File(workspace, "lib")
    val (config, raw) = writeModule(dir, "platform: android\ntype: library\noptionalFeatures: [no.such.feature]", reporter)

    val module = assertNotNull(pluginManager(reporter).resolveModule("lib", dir.toPath(), config, raw))

    // The unknown feature is left out of the resolved list instead of failing the module.
    assertEquals(emptyList(), module.resolvedFeatures)
    assertTrue(reporter.problems.single().message.startsWith("Cannot find feature plugin with id : no.such.feature"))
  }

  @Test
  fun `a malformed local manifest is reported with its file and line, and the others still load`() {
    // The bracket opened on the third line of the trimmed text is never closed, and that line is
    // where the problem is reported.
    val manifest = localManifest("feature.yaml", """
      feature:
        id: broken
        sourceSetTypes: [ { name: x }
    """)
    val manager = pluginManager(reporter, File(workspace, "local"))

    // The built-in android plugin still resolves although the local manifest failed to load.
    assertNotNull(manager.getPlatformPluginFor("m", "android", "library"))
    val problem = reporter.problems.single()
    assertEquals(Severity.ERROR, problem.severity)
    assertEquals(manifest, problem.location?.file)
    assertEquals(3, problem.location?.startLine)
  }
}
