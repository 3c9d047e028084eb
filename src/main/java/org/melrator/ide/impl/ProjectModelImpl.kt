/*
 * Builds an IDE-facing model of a project whose root holds project.lightbuild.yaml and whose
 * listed modules each hold a lightbuild.yaml. parseModules parses modules in parallel, resolving
 * platform and feature plugins through one shared PluginManager, and hands each result to a
 * ModuleParsingStream. getSyncInfoAndModels collects the successful module models into a map keyed
 * by name and turns them into a SyncInfo through ModelExporter. Both export methods then update
 * every module's resolved.deps lockfile in dependency order, and parse the whole project again if
 * any lockfile changed. areLockFilesUpToDate only reads modification times and updates nothing.
 */
package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.LockfileUpdater
import com.android.tools.lightbuild.private_.api.LumeCache
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import org.melrator.ide.api.EmptyOutputListener
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.ModuleParsingStream
import org.melrator.ide.api.ProjectModel
import org.melrator.ide.api.model.dump.ModelExporter
import org.melrator.ide.api.model.schema.SyncInfo
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Project model rooted at location; reporter receives every parsing, plugin and module problem,
 * and apiClassLoader is passed unchanged to the PluginManager built for each parseModules call.
 */
class ProjectModelImpl(
    val location: Path,
    internal val reporter: ProblemReporter,
    private val apiClassLoader: ClassLoader = ProjectModelImpl::class.java.classLoader,
) : ProjectModel {

    override fun modulesList(): List<String> {
        val projectFile = location.resolve("project.lightbuild.yaml").toFile()

        // A missing project file yields an empty module list here, whereas getSyncInfoAndModels
        // throws in the same situation.
        if (!projectFile.exists()) return emptyList()

        // Only the typed config is needed; the raw YAML map returned alongside it is discarded.
        val (config, _) = YamlParser.parseProject(projectFile, reporter)
        return config.modules
    }

    override fun parseModules(
        parsingStream: ModuleParsingStream,
        modules: List<String>,
    ) {
        val projectDir = location.toFile()

        // Pre-scan all module directories for local plugins (src/main/resources)
        // so the PluginManager can discover platform/feature plugins defined in this project.
        val localResourceDirs =
            modulesList().map { moduleName ->
                projectDir.resolve(LumePaths.toFileSystemPath(moduleName)).resolve("src/main/resources")
            }
        // The local resource directories come from modulesList(), not from the modules argument,
        // so plugins defined in modules that are not being parsed can still be discovered.
        val pluginManager =
            PluginManager(
                apiClassLoader = apiClassLoader,
                localResourceDirs = localResourceDirs,
                reporter = reporter,
            )

        // Modules are processed concurrently, so the shared pluginManager, reporter and
        // parsingStream callbacks may be called from several threads at once; forEach returns only
        // after every module is done, and return@forEach just moves on to the next module.
        modules.parallelStream().forEach { moduleName ->
            parsingStream.moduleParsingStarted(moduleName)
            val modulePath = location.resolve(LumePaths.toFileSystemPath(moduleName))
            val moduleFile = modulePath.resolve("lightbuild.yaml").toFile()
            // Every branch below ends with exactly one build call on this builder, and only the
            // final success branch passes a module model.
            val resultBuilder = ModuleParsingResultBuilder(parsingStream, moduleName, reporter)

            // A module without a build file is reported as a warning rather than an error, and no
            // model is produced for it.
            if (!moduleFile.exists()) {
                resultBuilder.addWarning(
                    "Warning : no \"lightbuild.yaml\" build file found in module $moduleName",
                )
                resultBuilder.build()
                return@forEach
            }

            // Parse the module build file
            val parsedYaml =
                try {
                    // A thrown exception and a null result produce the same message; only the
                    // exception case attaches the cause.
                    YamlParser.parseModule(moduleFile, reporter)
                } catch (e: Exception) {
                    resultBuilder.addError(
                        "ERROR: $moduleName build file at ${moduleFile.absolutePath} cannot be read",
                        e,
                    )
                    resultBuilder.build()
                    return@forEach
                }

            if (parsedYaml == null) {
                resultBuilder.addError(
                    "ERROR: $moduleName build file at ${moduleFile.absolutePath} cannot be read",
                )
                resultBuilder.build()
                return@forEach
            }

            val (moduleConfig, rawMap) = parsedYaml

            // Resolve the module's platform and feature plugins
            val enrichedModule = pluginManager.resolveModule(LumePaths.toFileSystemPath(moduleName), modulePath, moduleConfig, rawMap)
            // A null result means the platform plugin could not be loaded, and the module is
            // dropped without a model.
            if (enrichedModule == null) {
                resultBuilder.addError("Error: $modulePath applies platform plugin ${moduleConfig.platform} which cannot be loaded.")
                resultBuilder.build()
                return@forEach
            }

            // Unlike a platform failure, a missing optional feature is only reported as an error:
            // the module model is still built with whatever features did resolve.
            for (f in moduleConfig.optionalFeatures) {
                if (!enrichedModule.resolvedFeatures.any { it.id == f }) {
                    resultBuilder.addError("Error: $modulePath applies feature plugin $f which cannot be loaded.")
                }
            }

            val moduleModel = ModuleModelImpl(enrichedModule, resultBuilder)
            resultBuilder.build(moduleModel)
        }
    }

    /**
     * Uses EmptyOutputListener, so no progress messages are emitted; only the final SyncInfo is
     * written as YAML.
     */
    override fun export(output: File) {
        val projectDir = location.toFile()
        val listener = EmptyOutputListener
        // Declared var because the SyncInfo is replaced when a lockfile changes.
        var (syncInfo, modules) = getSyncInfoAndModels(listener)

        // Lockfile updates: resolve missing dependencies if needed
        val lockFilesUpdated = maybeUpdateLockFiles(projectDir, modules, listener)
        if (lockFilesUpdated) {
            // The whole project is parsed again so the exported data is rebuilt from the lockfiles
            // as they now stand.
            syncInfo = getSyncInfo(listener)
        }

        ModelExporter.writeToYaml(syncInfo, output)
    }

    override fun areLockFilesUpToDate(): Boolean {
        val projectDir = location.toFile()
        val listener = EmptyOutputListener

        val (_, modules) = getSyncInfoAndModels(listener)
        // Keys are normalized so they match the normalized names that getTransitiveLumeTimestamp
        // looks up for dependency references.
        val normalizedModules = modules.mapKeys { LumePaths.normalizeModuleName(it.key) }

        val projectLumeFile = File(projectDir, "project.lightbuild.yaml")
        // A missing project file counts as 0, so it never becomes the newest timestamp.
        val projectLumeLastModified = if (projectLumeFile.exists()) projectLumeFile.lastModified() else 0L
        val transitiveLumeLastModified = mutableMapOf<String, Long>()

        for (modModel in normalizedModules.values) {
            val resolvedDepsFile = File(modModel.modulePath.toFile(), "resolved.deps")

            // Any module without a resolved.deps file makes the whole project out of date.
            if (!resolvedDepsFile.exists()) return false

            // The memo map is shared by all modules, but each module starts with a fresh visited
            // set. The module's own resolved.deps is part of the maximum, which only ties, so the
            // check fails only when something newer exists: with this lockfile at 150 and a
            // dependency's lightbuild.yaml at 200, 200 > 150 returns false.
            val transitiveModified =
                getTransitiveLumeTimestamp(
                    transitiveLumeLastModified,
                    normalizedModules,
                    projectLumeLastModified,
                    modModel.name,
                    mutableSetOf(),
                )

            // If the module config changed, the lock file is considered out of date
            if (transitiveModified > resolvedDepsFile.lastModified()) return false
        }
        return true
    }

    override fun export(listener: ExportOutputListener) {
        val projectDir = location.toFile()

        // 1. Initial parse — send structure to UI immediately
        val (syncInfo, modules) = getSyncInfoAndModels(listener)
        // The UI receives the structure before any dependency resolution, which may be slow.
        listener.onStructureReady(syncInfo)

        // 2. Update the lockfiles
        val lockFilesUpdated = maybeUpdateLockFiles(projectDir, modules, listener)

        // 3. Refresh SyncInfo if lockfiles were updated
        val finalSyncInfo =
            if (lockFilesUpdated) {
                // Re-parsing goes through the same listener, so module messages appear a second
                // time.
                getSyncInfo(listener)
            } else {
                syncInfo
            }
        // When no lockfile was updated, finalSyncInfo is the same object as syncInfo, so this is
        // always true in that case.
        val sameAsPartialSyncInfo = syncInfo.libraries == finalSyncInfo.libraries &&
                syncInfo.androidLibraries == finalSyncInfo.androidLibraries

        listener.onSyncInfoReady(finalSyncInfo, sameAsPartialSyncInfo)
    }

    fun getSyncInfo(listener: ExportOutputListener): SyncInfo {
        val (syncInfo, _) = getSyncInfoAndModels(listener)
        return syncInfo
    }

    private fun getSyncInfoAndModels(listener: ExportOutputListener): Pair<SyncInfo, Map<String, ModuleModelImpl>> {
        // Sets a shared cache directory on DependencyModelImpl before any module models are
        // created.
        DependencyModelImpl.cacheDir = LumeCache.getCacheDir()

        val modules = CopyOnWriteArrayList<ModuleModelImpl>()
        val projectFile = location.resolve("project.lightbuild.yaml").toFile()
        // Exporting needs the project file, so its absence is an error here rather than an empty
        // result.
        if (!projectFile.exists()) throw IllegalStateException("Project file not found at ${projectFile.absolutePath}")

        val (projectConfig, projectRawMap) = YamlParser.parseProject(projectFile, reporter)

        // Use project.name from project.lightbuild.yaml if present, otherwise fall back to project directory name
        val projectName =
            projectConfig.project.name.ifEmpty {
                // An empty project name falls back to the directory name, and a root path with no
                // file name falls back to "project".
                location.fileName?.toString() ?: "project"
            }

        // Adapter from parse events to the listener: warnings go to onNewMessage and errors to
        // onNewErrorMessage, and both are also reported to reporter with the matching severity.
        val parsingStream =
            object : ModuleParsingStream {
                override fun moduleParsingStarted(moduleName: String) {
                    listener.onNewMessage("Parsing module $moduleName...")
                }

                override fun warning(
                    moduleName: String,
                    warning: String,
                ) {
                    val msg = "Warning : in $moduleName : $warning"
                    listener.onNewMessage(msg)
                    reporter.report(
                        "IdeModelError",
                        Severity.WARNING,
                        msg,
                    )
                }

                override fun error(
                    moduleName: String,
                    error: String,
                ) {
                    val msg = "Error: in $moduleName : $error"
                    listener.onNewErrorMessage(msg)
                    reporter.report(
                        "IdeModelError",
                        Severity.ERROR,
                        msg,
                    )
                }

                override fun moduleParsingFinished(result: ModuleParsingStream.ModuleParsingResult) {
                    // Results without a model (failed modules) are dropped. The list is
                    // copy-on-write because this callback may run on the parallel stream's
                    // threads.
                    result.model?.let { modules.add(it as ModuleModelImpl) }
                }
            }

        parseModules(parsingStream, modulesList())

        // Module order from the parallel parse is not fixed, so if two modules share a name, which
        // one the map keeps is not predictable.
        val modulesMap = modules.associateBy { it.name }
        val syncInfo =
            ModelExporter.exportModels(
                projectName = projectName,
                projectRoot = location.toFile(),
                modules = modulesMap,
                projectRawConfig = projectRawMap,
                problemReporter = reporter,
            )
        return Pair(syncInfo, modulesMap)
    }

    /**
     * Updates the lockfiles of all modules, dependencies first.
     * Returns `true` if any lockfile was actually updated with new content.
     */
    private fun maybeUpdateLockFiles(
        projectDir: File,
        modules: Map<String, ModuleModel>,
        listener: ExportOutputListener,
    ): Boolean {
        // Normalized names are the graph nodes for both the ordering and the lookups below.
        val normalizedModules = modules.mapKeys { LumePaths.normalizeModuleName(it.key) }

        // Sort modules topologically so that dependencies are updated before dependents.
        // If module B depends on module A, we must update A first.
        val moduleDeps =
            normalizedModules.mapValues { (_, modModel) ->
                val extractors = (modModel as? ModuleModelImpl)?.resolvedModule?.dependencyExtractors ?: emptyList()
                // Only dependency ids that LumePaths recognizes as module references survive;
                // external dependencies drop out through mapNotNull.
                YamlParser.extractAllDependencies(modModel.rawConfig, extractors)
                    .values.flatten()
                    .distinctBy { it.id }
                    .mapNotNull { dep ->
                        LumePaths.extractModuleReference(dep.id)
                    }
            }

        val sortedModuleNames = mutableListOf<String>()
        val visited = mutableSetOf<String>()
        val visiting = mutableSetOf<String>()
        // Depth-first post-order: a module is appended only after its dependencies. If B depends
        // on A, visit(B) appends A and then B. A name still in visiting marks a cycle, and that
        // edge is skipped instead of failing. Referenced names that are not project modules are
        // appended too, but the lookup in the update loop skips them.
        fun visit(name: String) {
            if (name in visiting) return
            if (name in visited) return
            visiting.add(name)
            moduleDeps[name]?.forEach { visit(it) }
            visiting.remove(name)
            visited.add(name)
            sortedModuleNames.add(name)
        }
        normalizedModules.keys.forEach { visit(it) }

        val resolutionListener = OutputListenerWrapper(listener)

        // Create the resolution context once and reuse it for all modules.
        val parsedConfigs =
            normalizedModules.mapValues { (_, modModel) ->
                Pair(modModel.moduleConfig, modModel.rawConfig)
            }
        // The copy injects the configs that have already been parsed, so a single context serves
        // every module.
        val resolutionContext =
            LockfileUpdater.createResolutionContext(
                projectDir,
                reporter,
                listener = { resolutionListener },
            ).copy(projectDir = projectDir, parsedConfigs = parsedConfigs)

        var anyUpdated = false
        val updatedThisSession = mutableSetOf<String>()

        for (modName in sortedModuleNames) {
            val modModel = normalizedModules[modName] ?: continue
            val modExtractors = (modModel as? ModuleModelImpl)?.resolvedModule?.dependencyExtractors ?: emptyList()
            // Each module uses its own plugin dependency extractors, and upgradeDependencies is
            // false.
            val result =
                LockfileUpdater.updateLockfile(
                    moduleDir = modModel.modulePath.toFile(),
                    context = resolutionContext,
                    listener = listener,
                    upgradeDependencies = false,
                    extractors = modExtractors,
                )

            // An ERROR result does not stop the loop, and only UPDATED makes the method return
            // true.
            if (result != LockfileUpdater.UpdateResult.ERROR) {
                updatedThisSession.add(modName)
                if (result == LockfileUpdater.UpdateResult.UPDATED) {
                    anyUpdated = true
                }
            }
        }

        return anyUpdated
    }

    /**
     * Returns the newest modification time among the module's lightbuild.yaml, the project file,
     * the module's resolved.deps and, recursively, the same value for each module it depends on.
     * Results are memoized in transitiveLumeLastModified.
     */
    private fun getTransitiveLumeTimestamp(
        transitiveLumeLastModified: MutableMap<String, Long>,
        normalizedModules: Map<String, ModuleModelImpl>,
        projectLumeLastModified: Long,
        modName: String,
        visited: MutableSet<String>,
    ): Long {
        val normalized = LumePaths.normalizeModuleName(modName)
        // A module already seen in this traversal contributes 0, which also ends recursion on
        // dependency cycles.
        if (!visited.add(normalized)) return 0L
        transitiveLumeLastModified[normalized]?.let { return it }

        // A reference to a name that is not a project module contributes 0.
        val modModel = normalizedModules[normalized] ?: return 0L
        val moduleFile = File(modModel.modulePath.toFile(), "lightbuild.yaml")
        var maxLastModified = if (moduleFile.exists()) moduleFile.lastModified() else 0L

        // Check if project.lightbuild.yaml was modified after this module's config
        if (projectLumeLastModified > maxLastModified) {
            maxLastModified = projectLumeLastModified
        }

        // Check if the resolved.deps lockfile was modified after this module's config
        val resolvedDepsFile = File(modModel.modulePath.toFile(), "resolved.deps")
        if (resolvedDepsFile.exists() && resolvedDepsFile.lastModified() > maxLastModified) {
            maxLastModified = resolvedDepsFile.lastModified()
        }

        // Module dependencies: extract all deps including those found by the plugin extractors
        val extractors = modModel.resolvedModule.dependencyExtractors
        val allDeps = YamlParser.extractAllDependencies(modModel.rawConfig, extractors)
        val moduleDeps =
            allDeps.values.flatten()
                .distinctBy { it.id }
                .mapNotNull { dep ->
                    LumePaths.extractModuleReference(dep.id)
                }
                .map { LumePaths.normalizeModuleName(it) }

        for (depName in moduleDeps) {
            val depLastModified =
                getTransitiveLumeTimestamp(
                    transitiveLumeLastModified,
                    normalizedModules,
                    projectLumeLastModified,
                    depName,
                    visited,
                )
            if (depLastModified > maxLastModified) {
                maxLastModified = depLastModified
            }
        }

        // The result is cached so later modules in areLockFilesUpToDate reuse it instead of
        // walking this subtree again.
        transitiveLumeLastModified[normalized] = maxLastModified
        return maxLastModified
    }
}
