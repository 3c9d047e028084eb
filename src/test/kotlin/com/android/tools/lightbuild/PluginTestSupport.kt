/*
 * Shared helpers for the lightbuild tests. A reporter records problems, a minimal Project holds
 * applied plugins and extensions, and two functions write and parse a module's lightbuild.yaml and
 * build a PluginManager over the classpath manifests and any local folders.
 */
package com.android.tools.lightbuild

import com.android.tools.lightbuild.internal.api.AppliedPlugin
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import java.io.File
import java.nio.file.Path

/**
 * A Problem keeps only the severity, message and location; the id, cause and details given to
 * report are dropped.
 */
class Problem(val severity: Severity, val message: String, val location: ProblemLocation?)

class RecordingReporter : ProblemReporter {
  /**
   * Problems are kept in the order they are reported, which the tests rely on when comparing
   * lists.
   */
  val problems = mutableListOf<Problem>()

  override fun report(
    id: String, severity: Severity, message: String, cause: Throwable?,
    location: ProblemLocation?, detail1: Any?, detail2: Any?,
  ) {
    problems += Problem(severity, message, location)
  }
}

/**
 * The project name is the last path segment, so a module under libs/core is named core.
 */
class TestProject(dir: Path, override val rawConfig: Map<String, Any?>) : Project {
  override val name = dir.fileName.toString()
  override val targetPath = dir
  /**
   * applyResolvedPlugins fills this list, and the tests then call each entry's plugin.apply
   * themselves.
   */
  override val appliedPlugins = mutableListOf<AppliedPlugin>()
  /**
   * Plugins register their extensions here under names such as android.
   */
  override val extensions = mutableMapOf<String, Any>()
}

/** Writes [yaml] as the module's lightbuild.yaml and parses it the way the IDE model does. */
fun writeModule(dir: File, yaml: String, reporter: ProblemReporter) =
  File(dir, "lightbuild.yaml").apply { parentFile.mkdirs(); writeText(yaml.trimIndent()) }
    .let { YamlParser.parseModule(it, reporter)!! }

/** A PluginManager over the classpath manifests plus those under [localDirs]/META-INF/lightbuild. */
fun pluginManager(reporter: ProblemReporter, vararg localDirs: File) =
  PluginManager(PluginManager::class.java.classLoader, localDirs.toList(), reporter)
