/*
 * Runs the same lockfile resolution three times, each on its own copy of the sample with its own
 * cache directory. The runs use a plain terminal, an interactive one, and a copy whose app config
 * has one more dependency. resolveWorkspace parses the project and each module, and builds a
 * resolution context whose per-module listener draws progress on the terminal. It then orders the
 * modules so each comes after the local modules it depends on, and updates the lockfiles in that
 * order. Problems reach a reporter that prints the file relative to the workspace, with its start
 * line.
 */
package com.android.tools.lightbuild.example

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.HydrateListener
import com.android.tools.lightbuild.private_.api.LockfileUpdater
import com.android.tools.lightbuild.private_.api.MordantLumeTerminal
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.addCursorResetShutdownHook
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import com.android.tools.lightbuild.private_.api.progress.ResolutionProgressListener
import com.github.ajalt.mordant.terminal.Terminal
import java.io.File
import java.nio.file.Files

/**
 * Plays the build tool's part: resolves the lockfiles of a copy of the sample workspace
 * (argument 1, default `sample`) with a ResolutionProgressListener over a MordantLumeTerminal,
 * once as plain lines, once with animated bars, and once with an unresolvable coordinate added to
 * app/lightbuild.yaml, whose problem reaches the parent reporter with its line.
 */
fun main(args: Array<String>) {
  val sample = File(args.firstOrNull() ?: "sample")
  val work = Files.createTempDirectory("lightbuild-progress").toFile()

  println("== Non-interactive terminal")
  resolveWorkspace(copyOf(sample, work.resolve("plain")), Terminal(interactive = false))

  println("== Interactive terminal")
  val interactive = Terminal(interactive = true)
  interactive.addCursorResetShutdownHook()
  resolveWorkspace(copyOf(sample, work.resolve("interactive")), interactive)

  println("== A coordinate that no repository has, added to app/lightbuild.yaml")
  val broken = copyOf(sample, work.resolve("broken"))
  val appConfig = broken.resolve("app/lightbuild.yaml")
  // The replacement matches only if the widgets line is there with exactly six spaces of indent;
  // otherwise the file stays as it was and the third run resolves the same dependencies as the
  // first.
  appConfig.writeText(appConfig.readText().replace(
    "      - com.example.sample:widgets:2.0.0\n",
    "      - com.example.sample:widgets:2.0.0\n      - com.example.sample:missing:9.9.9\n"))
  resolveWorkspace(broken, Terminal(interactive = false))
}

/** A fresh copy of the workspace, with its own artifact cache, so the downloads happen again. */
private fun copyOf(sample: File, dir: File): File {
  sample.copyRecursively(dir.resolve("sample"))
  // lightbuild.cache.dir is a process-wide system property, so it points every later resolution at
  // this copy's cache until the next copyOf changes it.
  System.setProperty("lightbuild.cache.dir", dir.resolve("cache").path)
  return dir.resolve("sample")
}

private fun resolveWorkspace(projectDir: File, terminal: Terminal) {
  val lumeTerminal = MordantLumeTerminal(terminal)
  val reporter = object : ProblemReporter {
    override fun report(id: String, severity: Severity, message: String, cause: Throwable?,
                        location: ProblemLocation?, detail1: Any?, detail2: Any?) {
      val where = location?.let { "${it.file.relativeTo(projectDir)}:${it.startLine}" }
      println("  reported to the parent: $severity [$id] $message at $where")
    }
  }
  val (project, _) = YamlParser.parseProject(projectDir.resolve("project.lightbuild.yaml"), reporter)
  val pluginManager = PluginManager(PluginManager::class.java.classLoader, reporter = reporter)
  val modules = project.modules.associate { name ->
    val dir = projectDir.resolve(LumePaths.toFileSystemPath(name))
    // The !! make a module that fails to parse or resolve end the run with NullPointerException
    // rather than being skipped.
    val (config, raw) = YamlParser.parseModule(dir.resolve("lightbuild.yaml"), reporter)!!
    // Keys are normalized module names, each mapped to its directory, its (config, raw) pair and
    // its resolved module; parsedConfigs below takes only the pair.
    LumePaths.normalizeModuleName(name) to Triple(dir, config to raw, pluginManager.resolveModule(name, dir.toPath(), config, raw)!!)
  }
  // The listener factory receives a module directory and labels its progress "Resolving :" plus
  // that directory's normalized path relative to the workspace.
  val context = LockfileUpdater.createResolutionContext(projectDir, reporter) { moduleDir ->
    val name = LumePaths.normalizeModuleName(moduleDir.relativeTo(projectDir).invariantSeparatorsPath)
    ResolutionProgressListener(lumeTerminal, "Resolving :$name", moduleDir, reporter)
  }.copy(parsedConfigs = modules.mapValues { it.value.second })

  // Dependencies first: a module's lockfile feeds the lockfiles of the modules that use it.
  val order = mutableListOf<String>()
  // Depth-first post-order: each local module reference among a module's dependencies is visited
  // first, so it lands in order ahead of the module that names it. For example, if app depends on
  // :lib, visiting app gives order [lib, app]. Names not in modules return at once, and a name
  // already in order is not added twice.
  fun visit(name: String) {
    val (_, config, resolved) = modules[name] ?: return
    if (name in order) return
    YamlParser.extractAllDependencies(config.second, resolved.dependencyExtractors).values.flatten()
      .mapNotNull { LumePaths.extractModuleReference(it.id) }.forEach { visit(LumePaths.normalizeModuleName(it)) }
    order += name
  }
  modules.keys.forEach(::visit)
  for (name in order) {
    val (dir, _, resolved) = modules.getValue(name)
    // The updates run one after another in dependency order and share a single context; each
    // module's result is printed as it finishes.
    val result = LockfileUpdater.updateLockfile(dir, context, object : HydrateListener {}, false, resolved.dependencyExtractors)
    println("  $name: $result")
  }
}
