package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.openapi.project.Project
import java.io.File

/**
 * A project on a copy of the sample in [tmp], as the host opens it: with a local Android SDK, its
 * own artifact cache, and the build binary where the sample names it. [edit] changes the copy first.
 */
fun openSampleCopy(tmp: File, edit: (workspace: File) -> Unit = {}): Project {
  val workspace = tmp.resolve("sample")
  File("sample").copyRecursively(workspace)
  File("stubs/lightbuild-build").copyTo(tmp.resolve("stubs/lightbuild-build")).setExecutable(true)
  tmp.resolve("sdk").mkdirs()
  workspace.resolve("local.properties").writeText("sdk.dir=${tmp.resolve("sdk").invariantSeparatorsPath}\n")
  System.setProperty("lightbuild.cache.dir", tmp.resolve("cache").path)
  edit(workspace)
  return Project(workspace.path)
}
