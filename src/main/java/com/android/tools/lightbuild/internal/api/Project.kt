package com.android.tools.lightbuild.internal.api

import java.nio.file.Path

/**
 * The module that plugins are applied to, handed in by the build tool. Plugins read its raw
 * config and register their DSL extensions by name.
 */
interface Project {
  val name: String
  val targetPath: Path
  val rawConfig: Map<String, Any?>
  val appliedPlugins: List<AppliedPlugin>
  val extensions: MutableMap<String, Any>
}
