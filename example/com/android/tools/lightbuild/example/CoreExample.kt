/*
 * Drives the build tool's module pipeline by hand. Each module directory is parsed from its
 * lightbuild.yaml, resolved by one shared PluginManager, and printed target by target with
 * outputs, intermediates and source sets. Its dependencies are then extracted per source set, and
 * its plugins are attached to an in-memory Project and applied one at a time. Any android
 * extension that ends up in the project's extensions is printed last. One DefaultProblemReporter
 * serves the parser and the plugin manager, and a module that fails to parse or resolve is
 * skipped.
 */
package com.android.tools.lightbuild.example

import com.android.tools.lightbuild.android.AndroidExtension
import com.android.tools.lightbuild.android.TestModuleExtension
import com.android.tools.lightbuild.android.gradle.BaseAndroidPlugin
import com.android.tools.lightbuild.internal.api.AppliedPlugin
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import java.io.File
import java.nio.file.Path

/**
 * Plays the build tool's part: for each module directory given (default: the sample
 * workspace's modules), parse its lightbuild.yaml, resolve it against the plugin manifests, extract
 * its dependencies, apply its plugins, and print what came out.
 */
fun main(args: Array<String>) {
  val reporter = DefaultProblemReporter()
  // Arguments are module directories; with none, sample/app, sample/lib and sample/app-test are
  // used, relative to the working directory.
  val moduleDirs = args.map(::File).ifEmpty { listOf("app", "lib", "app-test").map { File("sample", it) } }
  // The plugin manager is built once for all modules, so localResourceDirs lists every module's
  // src/main/resources, for example sample/app/src/main/resources with the defaults.
  val pluginManager = PluginManager(
    apiClassLoader = PluginManager::class.java.classLoader,
    localResourceDirs = moduleDirs.map { File(it, "src/main/resources") },
    reporter = reporter,
  )
  for (dir in moduleDirs) {
    // A null parse result skips the module. raw is kept because resolveModule,
    // extractAllDependencies and the Project below all take it.
    val (config, raw) = YamlParser.parseModule(File(dir, "lightbuild.yaml"), reporter) ?: continue
    println("== module ${dir.name}: platform=${config.platform} type=${config.type}")
    val module = pluginManager.resolveModule(dir.name, dir.toPath().toAbsolutePath(), config, raw) ?: continue
    println("plugin ${module.platformPlugin.id}, local module dependencies ${module.localModuleDependencies}")
    for (target in module.resolvedTargets) {
      println("target ${target.name} (${target.simpleName}${if (target.config.isTest) ", test" else ""})")
      // Output files and intermediate paths are printed relative to the module's absolute
      // directory.
      target.absoluteOutputFile?.let { println("  output file ${dir.toPath().toAbsolutePath().relativize(it)}") }
      target.outputs.forEach { println("  output ${it.name} [${it.packagingProfile?.name ?: "-"}] ${it.outputLocation}") }
      target.intermediates.forEach { i -> println("  intermediate ${i.name} ${i.paths.map { dir.toPath().toAbsolutePath().relativize(it) }}") }
      target.applicableSourceSets.forEach { s -> println("  source set ${s.name} (${s.config.name}): ${s.folders.joinToString { it.config.name }}") }
    }
    println("dependencies:")
    YamlParser.extractAllDependencies(raw, module.dependencyExtractors).forEach { (sourceSet, deps) ->
      println("  $sourceSet: ${deps.joinToString { "${it.id} (${it::class.simpleName}, compile=${it.compile}, runtime=${it.runtime}, exported=${it.exported})" }}")
    }

    // A minimal Project: applyResolvedPlugins fills appliedPlugins, and after the plugins are
    // applied the android entry is looked up in extensions.
    val project = object : Project {
      override val name = dir.name
      override val targetPath: Path = dir.toPath()
      override val rawConfig = raw
      override val appliedPlugins = mutableListOf<AppliedPlugin>()
      override val extensions = mutableMapOf<String, Any>()
    }
    pluginManager.applyResolvedPlugins(module, project)
    for (applied in project.appliedPlugins) {
      val plugin = applied.plugin
      // A plugin that refuses the project with IllegalArgumentException is reported and skipped,
      // and the remaining plugins are still applied. Any other exception ends the program.
      try {
        plugin.apply(project, applied.pluginType)
      } catch (e: IllegalArgumentException) {
        println("apply refused: ${e.message}")
        continue
      }
      // Only BaseAndroidPlugin prints a target-to-Gradle-task mapping, with one entry per key of
      // the plugin type's targets.
      if (plugin is BaseAndroidPlugin) {
        println("applied ${plugin.name}; Gradle tasks: " +
          applied.pluginType.targets.keys.joinToString { "$it -> ${plugin.getGradleTaskNameForTarget(it)}" })
      }
    }
    (project.extensions["android"] as? AndroidExtension)?.let { printExtension(it) }
    println()
  }
}

private fun printExtension(android: AndroidExtension) {
  println("android extension (${android::class.simpleName}):")
  println("  namespace=${android.namespace} applicationId=${android.applicationId} " +
    "versionCode=${android.versionCode} versionName=${android.versionName}")
  println("  compileSdk=${sdk(android.compileSdk)} minSdk=${sdk(android.minSdk)} targetSdk=${sdk(android.targetSdk)}")
  android.packaging.forEach { (name, p) ->
    println("  packaging $name: debuggable=${p.debuggable} optimization=${p.optimization.enable} signed=${p.signing != null}")
  }
  android.dependencies?.let { println("  dependencies: modules=${it.module.map { d -> d.id }} maven=${it.maven.map { d -> d.id }}") }
  android.kspDependencies?.let { println("  kspProcessors: ${it.maven.map { d -> d.id }}") }
  android.tests.forEach { println("  test suite ${it.name}: ${it.dependencies?.maven?.map { d -> d.id }}") }
  if (android is TestModuleExtension) println("  testedTarget=${android.testedTarget}")
}

/**
 * The three SDK configuration types print as release(apiLevel), and a missing release prints
 * release(null); any other value prints its toString().
 */
private fun sdk(value: Any): String = when (value) {
  is com.android.tools.lightbuild.android.CompileSdkConfiguration -> "release(${value.release?.apiLevel})"
  is com.android.tools.lightbuild.android.MinSdkConfiguration -> "release(${value.release?.apiLevel})"
  is com.android.tools.lightbuild.android.TargetSdkConfiguration -> "release(${value.release?.apiLevel})"
  else -> value.toString()
}
