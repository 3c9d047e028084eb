/*
 * Runs a full sync of a sample workspace from the command line, working on a temporary copy. The
 * steps depend on their order: open the project on the copy, list the modules and parse them
 * through a streaming callback, export once into a listener and once into a JSON file, and only
 * then check the lockfiles and touch a config. Parse results go into a sorted map under a lock so
 * that callbacks on any thread can write to it. The listener keeps the full sync model in a local
 * variable, and summarize prints it afterwards.
 */
package org.melrator.ide.example

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import java.io.File
import java.nio.file.Files
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.IdeApi
import org.melrator.ide.api.ModuleParsingStream
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Plays the IDE plug-in's sync on a copy of the sample workspace (argument 1, default `sample`):
 * opens it, parses its modules, exports the sync model (which writes the lockfiles), and checks
 * the lockfiles before and after a module's config is touched. The artifact cache is a fresh
 * folder unless `lightbuild.cache.dir` is set.
 */
fun main(args: Array<String>) {
    // A fresh temporary folder for each run holds the workspace copy, the default cache and the
    // exported JSON, so one run never sees another run's files.
    val work = Files.createTempDirectory("lightbuild-sample").toFile()
    val workspace = work.resolve("sample")
    // Without an argument, the relative folder sample is resolved against the working directory.
    // The target is a new subfolder, so the copy never meets existing files.
    File(args.firstOrNull() ?: "sample").copyRecursively(workspace)
    // An existing lightbuild.cache.dir is kept, so a cache can be shared between runs. Without it,
    // the cache goes into this run's temporary folder.
    System.setProperty("lightbuild.cache.dir", System.getProperty("lightbuild.cache.dir") ?: work.resolve("cache").path)

    // The project is opened on the copy, not on the argument folder, so whatever the sync writes
    // stays in the temporary folder.
    val project = IdeApi.create().openProject(workspace.toPath(), DefaultProblemReporter())

    val modules = project.modulesList()
    println("== Modules: $modules")
    // Sorted by module name, so the printout has a fixed order whatever order parsing finishes in.
    // A second result for the same name replaces the first.
    val parsed = sortedMapOf<String, String>()
    project.parseModules(object : ModuleParsingStream {
        override fun moduleParsingStarted(moduleName: String) {}
        override fun warning(moduleName: String, warning: String) = println("  warning in $moduleName: $warning")
        override fun error(moduleName: String, error: String) = println("  error in $moduleName: $error")
        override fun moduleParsingFinished(result: ModuleParsingStream.ModuleParsingResult) {
            val model = result.model
            // The lock keeps writes from different callback threads from losing entries.
            synchronized(parsed) {
                // A null model prints as not parsed; otherwise the line reads like platform/type,
                // targets [...], source sets [...].
                parsed[result.moduleName] = if (model == null) "not parsed" else
                    "${model.plugins.platform}/${model.plugins.type}, targets ${model.plugins.targets.map { it.targetName }}, " +
                        "source sets ${model.plugins.sourceSets.map { it.name }}"
            }
        }
    }, modules)
    // Runs after parseModules has returned, so it lists the results delivered by then.
    parsed.forEach { (name, result) -> println("  $name: $result") }

    // Checked before any export of this run, as the baseline for the later checks.
    println("== Lockfiles up to date before export: ${project.areLockFilesUpToDate()}")
    // Set by onSyncInfoReady. If export never delivers a full model it stays null and no summary
    // is printed.
    var exported: SyncInfo? = null
    project.export(object : ExportOutputListener {
        override fun onNewMessage(message: String) = println("  $message")
        override fun onNewErrorMessage(message: String) = println("  ERROR $message")
        override fun onStructureReady(syncInfo: SyncInfo) = println("  structure ready: ${syncInfo.modules.size} modules")
        override fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {
            println("  sync info ready (same libraries as the structure: $sameAsPartialSyncInfo)")
            exported = syncInfo
        }
    })
    // Prints each module's resolved.deps as raw text. print adds no newline, so the fallback text
    // carries its own.
    for (module in modules) {
        println("== $module/resolved.deps")
        print(workspace.resolve(module).resolve("resolved.deps").takeIf { it.exists() }?.readText() ?: "(none)\n")
    }
    exported?.let { summarize(it) }

    // The second export writes the same model to a file, and its top-level JSON keys are listed as
    // a quick check of its shape.
    val json = work.resolve("sync.json")
    project.export(json)
    val keys = Json.parseToJsonElement(json.readText()).jsonObject.keys
    println("== Export written to $json (${json.length()} bytes): $keys")

    // Set against the check before export, this shows what export changed.
    println("== Lockfiles up to date after export: ${project.areLockFilesUpToDate()}")
    val config = workspace.resolve("${modules.first()}/lightbuild.yaml")
    // Moves the modification time 10 seconds into the future without editing the content, so only
    // the timestamp differs. modules.first() throws if the workspace has no modules.
    config.setLastModified(System.currentTimeMillis() + 10_000)
    println("== Lockfiles up to date after touching ${modules.first()}/lightbuild.yaml: ${project.areLockFilesUpToDate()}")
}

/**
 * Prints modules by kind, then dependencies, jars and Android libraries, then toolchain info. The
 * jdk, sdk, build and lightbuild parts may be null and then print as null.
 */
private fun summarize(syncInfo: SyncInfo) {
    println("== Sync model")
    // The when has no else branch, so a module of any other ModuleInfo subtype prints nothing.
    for (module in syncInfo.modules) when (module) {
        is HolderModuleInfo -> println("  holder ${module.name}: ${module.children}")
        is SourceSetModuleInfo -> println("  ${module.name}: ${module.platformInfo::class.simpleName}, tasks ${module.taskInfoList.map { it.task }}")
    }
    syncInfo.dependencies.forEach { println("  ${it.from} -> ${it.target.targetName} (${it.target.scope})") }
    syncInfo.libraries.forEach { println("  jar ${it.idePath}: ${it.jarFile.name}") }
    // list() returns null when libraryDir is not a directory or cannot be read, and that prints as
    // null.
    syncInfo.androidLibraries.forEach { println("  aar ${it.idePath}: ${it.libraryDir.name}/ ${it.libraryDir.list()?.sorted()}") }
    println("  jdk ${syncInfo.jdkInfo?.path}, sdk ${syncInfo.sdkInfo?.path}, kotlin ${syncInfo.projectLevelKotlinInfo}")
    println("  build binary ${syncInfo.buildInfo?.buildBinary}, env ${syncInfo.buildInfo?.env}, lightbuild ${syncInfo.lightbuildInfo?.version}")
}
