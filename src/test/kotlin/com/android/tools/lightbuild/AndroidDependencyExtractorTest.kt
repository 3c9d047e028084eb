/*
 * Checks that the extractors the Android platform plugin hands out through the plugin manager sort
 * a module's android dependencies, kspProcessors and per-test dependencies into raw dependencies
 * keyed by source set name.
 */
package com.android.tools.lightbuild

import com.android.tools.lightbuild.internal.api.RawMavenDependency
import com.android.tools.lightbuild.internal.api.RawModuleDependency
import com.android.tools.lightbuild.private_.api.YamlParser
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class AndroidDependencyExtractorTest {

  @Test
  fun `the manifest's extractor splits the android dependencies per source set`() {
    val reporter = RecordingReporter()
    // Only the raw map is needed, because the extractors read the YAML tree rather than the typed
    // config.
    val (_, raw) = writeModule(createTempDirectory().toFile(), """
      platform: android
      type: library
      android:
        dependencies:
          maven:
            - a.b:c:1.0
            - d.e:f:2.0: { compile: PUBLIC, runtime: off }
          module:
            - core: { type: test-fixtures, compile: off }
        kspProcessors:
          maven: [k.s:p:1.0]
        tests:
          test:
            dependencies:
              maven: [junit:junit:4.13.2]
    """, reporter)
    val manager = pluginManager(reporter)
    val platform = manager.getPlatformPluginFor("lib", "android", "library")

    val deps = YamlParser.extractAllDependencies(raw, manager.getDependencyExtractors(platform, reporter = reporter))

    // The expected flags follow each entry's settings: a plain entry gives true, true, false;
    // runtime: off clears the second flag and compile: PUBLIC sets the third; compile: off clears
    // the first; and a test-fixtures module becomes testFixtures(core).
    assertEquals(
      mapOf(
        "main" to listOf(
          RawMavenDependency("a.b:c:1.0", true, true, false),
          RawMavenDependency("d.e:f:2.0", true, false, true),
          RawModuleDependency("testFixtures(core)", false, true, false),
        ),
        "ksp" to listOf(RawMavenDependency("k.s:p:1.0", true, false, false)),
        "test" to listOf(RawMavenDependency("junit:junit:4.13.2", true, true, false)),
      ),
      deps,
    )
    // Comparing messages rather than a count makes a failure show what was reported.
    assertEquals(emptyList(), reporter.problems.map { it.message })
  }
}
