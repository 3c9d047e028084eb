package com.android.tools.idea.projectsystem.lightbuild.example

import com.android.tools.idea.flags.StudioFlags
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files
import org.yaml.snakeyaml.Yaml

/**
 * The host's part shared by the plug-in's jobs: the IDE loads the plug-in from its plugin.xml and
 * opens a project on a copy of the sample workspace (so the repository's sample stays as it is).
 */
object ExampleHost {
  /** The copy of the workspace that [openSampleProject] made last. */
  lateinit var workspace: File
    private set

  fun openSampleProject(sample: File = File("sample"), lightbuildEnabled: Boolean = true): Project {
    StudioFlags.LIGHTBUILD_ENABLE.override(lightbuildEnabled)
    PluginLoader.loadPlugins()
    val work = Files.createTempDirectory("lightbuild-ide").toFile()
    workspace = work.resolve("sample")
    sample.copyRecursively(workspace)
    copyBuildBinary(sample, workspace)
    // The machine's Android SDK, as the IDE writes it for a project it opens.
    val localProperties = workspace.resolve("local.properties")
    if (!localProperties.exists()) {
      val sdk = work.resolve("android-sdk").apply { mkdirs() }
      localProperties.writeText("sdk.dir=${sdk.invariantSeparatorsPath}\n")
    }
    if (System.getProperty("lightbuild.cache.dir") == null) System.setProperty("lightbuild.cache.dir", work.resolve("cache").path)
    return Project(workspace.path)
  }

  /** A build binary named by a path relative to the workspace is copied to the same place beside the copy. */
  private fun copyBuildBinary(sample: File, copy: File) {
    val config = Yaml().load<Map<String, Any?>>(sample.resolve("project.lightbuild.yaml").readText())
    val binary = (config["buildBinary"] as? String)?.let(::File)?.takeIf { !it.isAbsolute } ?: return
    val source = sample.resolve(binary.path).normalize()
    if (!source.isFile) return
    val target = copy.resolve(binary.path).normalize()
    target.parentFile.mkdirs()
    source.copyTo(target, overwrite = true)
    target.setExecutable(source.canExecute())
  }

  /** [file] relative to the workspace copy, or else to the temporary folder that holds it, for printing. */
  fun relative(file: String): String =
    file.replace(workspace.invariantSeparatorsPath, "\$WORKSPACE").replace(workspace.parentFile.invariantSeparatorsPath, "\$TMP")
}
