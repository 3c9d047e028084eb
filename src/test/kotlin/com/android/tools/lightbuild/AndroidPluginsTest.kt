/*
 * Checks the Android platform plugins as the build tool applies them. A module's YAML is written
 * and parsed, its plugins are resolved and attached to a TestProject, and each attached plugin is
 * applied. The tests then inspect which plugin class was chosen, its target-to-Gradle-task naming,
 * and the android extension it registered.
 */
package com.android.tools.lightbuild

import com.android.tools.lightbuild.android.AndroidExtension
import com.android.tools.lightbuild.android.CompileSdkConfiguration
import com.android.tools.lightbuild.android.TestModuleExtension
import com.android.tools.lightbuild.android.gradle.ApplicationAndroidPlugin
import com.android.tools.lightbuild.android.gradle.BaseAndroidPlugin
import com.android.tools.lightbuild.android.gradle.LibraryAndroidPlugin
import com.android.tools.lightbuild.android.gradle.TestModulePlugin
import com.android.tools.lightbuild.internal.api.AppliedPlatformPlugin
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Target
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class AndroidPluginsTest {
  /**
   * A new instance, and so a new temporary directory, is created for each test, and modules are
   * written into subfolders named after them.
   */
  private val workspace = createTempDirectory().toFile()
  private val reporter = RecordingReporter()

  /** Resolves and applies the module the way the build tool does, returning the project. */
  private fun apply(name: String, yaml: String): TestProject {
    val dir = File(workspace, name)
    val (config, raw) = writeModule(dir, yaml, reporter)
    val manager = pluginManager(reporter)
    val project = TestProject(dir.toPath(), raw)
    // Attaching must happen before the loop below, which reads appliedPlugins; the !! makes a
    // module that cannot be resolved fail the test here.
    manager.applyResolvedPlugins(manager.resolveModule(name, dir.toPath(), config, raw)!!, project)
    project.appliedPlugins.forEach { it.plugin.apply(project, it.pluginType) }
    return project
  }

  @Test
  fun `a test module gets the test plugin and an android extension configured from its config`() {
    val project = apply("apptest", """
      platform: android
      type: test
      android:
        namespace: com.example.test
        compileSdk: { version: { release: { apiLevel: 35, minorApiLevel: 1 } } }
        minSdk: 24
        testedTarget: app
        packaging:
          debug: { debuggable: true, signing: { keyAlias: k } }
        dependencies:
          module: [app]
          maven: [a.b:c:1.0]
    """)

    assertEquals(emptyList(), reporter.problems.map { it.message })
    val applied = assertIs<AppliedPlatformPlugin>(project.appliedPlugins.single())
    val plugin = assertIs<TestModulePlugin>(applied.plugin)
    // A test module ends up with only the apk target, which is assembled by the plain assemble
    // task.
    assertEquals(setOf("apk"), applied.pluginType.targets.keys)
    assertEquals("assemble", plugin.getGradleTaskNameForTarget("apk"))
    val android = assertIs<TestModuleExtension>(project.extensions["android"])
    assertEquals("app", android.testedTarget)
    assertEquals("com.example.test", android.namespace)
    assertEquals(24, android.minSdk)
    // compileSdk is nested as version then release, and the release's API level and minor level
    // come back as 35 and 1.
    assertEquals(35 to 1, assertIs<CompileSdkConfiguration>(android.compileSdk).release!!.let { it.apiLevel to it.minorApiLevel })
    assertEquals("k", android.packaging.getValue("debug").signing?.keyAlias)
    assertTrue(android.packaging.getValue("debug").debuggable)
    assertEquals(listOf("app"), android.dependencies?.module?.map { it.id })
    assertEquals(listOf("a.b:c:1.0"), android.dependencies?.maven?.map { it.id })
  }

  @Test
  fun `application and library plugins register the plain extension and name their Gradle tasks`() {
    val app = apply("app", "platform: android\ntype: application\nandroid: { applicationId: com.example.app }")
    val lib = apply("lib", "platform: android\ntype: library")

    val appPlugin = assertIs<ApplicationAndroidPlugin>(app.appliedPlugins.single().plugin)
    // An application maps apk to assemble and bundle to bundle, while a library maps aar to
    // assembleRelease.
    assertEquals(listOf("assemble", "bundle"), listOf("apk", "bundle").map(appPlugin::getGradleTaskNameForTarget))
    assertEquals("com.example.app", assertIs<AndroidExtension>(app.extensions["android"]).applicationId)
    val libPlugin = assertIs<LibraryAndroidPlugin>(lib.appliedPlugins.single().plugin)
    assertEquals("assembleRelease", libPlugin.getGradleTaskNameForTarget("aar"))
    // Comparing the exact class checks that a library gets the plain AndroidExtension and not a
    // subtype such as TestModuleExtension.
    assertEquals(AndroidExtension::class, lib.extensions.getValue("android")::class)
  }

  @Test
  fun `an application refuses test targets and registers nothing`() {
    val project = TestProject(workspace.toPath(), emptyMap())
    // The capability is built by hand with a test target named unit, which an application must
    // reject.
    val withTests = CapabilityType(ApplicationAndroidPlugin::class.java.name, mapOf("apk" to Target(), "unit" to Target(isTest = true)))

    val error = assertFailsWith<IllegalArgumentException> { ApplicationAndroidPlugin().apply(project, withTests) }

    // The error message names the rejected target in parentheses.
    assertTrue("(unit)" in error.message!!, error.message)
    // An empty map shows the check fails before any extension is registered.
    assertTrue(project.extensions.isEmpty())
  }
}
