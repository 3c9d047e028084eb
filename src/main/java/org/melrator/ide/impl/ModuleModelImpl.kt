/*
 * Adapts a ResolvedModule into the ModuleModel the IDE reads. Path, name and config pass straight
 * through, while the plugin and dependency views are built once, when the object is constructed.
 * Plugins come from the module's resolved targets, source sets and features. Dependencies come
 * from the module's resolved.deps lock file when it loads, and otherwise from the raw YAML config
 * through the module's dependency extractors. Both paths fill one shared map of scope name to
 * dependency id to model, which then becomes one scoped list per scope; a lock file that fails to
 * parse is reported to resultBuilder and treated as absent.
 */
package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.Target
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.DependencyDef
import com.android.tools.lightbuild.private_.api.DependencyRef
import com.android.tools.lightbuild.private_.api.LockCompileFlag
import com.android.tools.lightbuild.private_.api.LockRuntimeFlag
import com.android.tools.lightbuild.private_.api.ModuleLock
import com.android.tools.lightbuild.private_.api.ResolvedModule
import com.android.tools.lightbuild.private_.api.ResolvedPlatformPlugin
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.getPrimaryArtifact

import java.nio.file.Path
import java.util.logging.Level
import java.util.logging.Logger

import org.melrator.ide.api.DependencyModel
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.PluginsModel
import org.melrator.ide.api.ScopedDependenciesModel
import org.melrator.ide.api.model.schema.DependencyInfo

/**
 * In the shown code, resultBuilder is used only to collect lock file parse errors, and that
 * happens during construction.
 */
internal class ModuleModelImpl(
    val resolvedModule: ResolvedModule,
    val resultBuilder: ModuleParsingResultBuilder,
): ModuleModel {

    private val logger = Logger.getLogger(ModuleModelImpl::class.java.name)

    override val modulePath: Path
        get() = resolvedModule.modulePath
    override val name: String
        get() = resolvedModule.name
    override val moduleConfig: ModuleConfig
        get() = resolvedModule.config
    override val rawConfig: Map<String, Any?>
        get() = resolvedModule.rawConfig

    /**
     * Both values are computed by initializers, which run in declaration order. So logger,
     * declared above, is already set when calculatePlugins logs, and resultBuilder may receive a
     * lock file error before the constructor returns.
     */
    override val plugins: PluginsModel = calculatePlugins()
    override val dependencies: List<ScopedDependenciesModel> = calculateDependencies()

    override fun toString() = "Module $name, platform(${moduleConfig.platform}), type(${moduleConfig.type})"

    private fun calculatePlugins(): PluginsModel {
        // Each resolved target becomes one target model, keeping its source set names, outputs and
        // intermediates; an output with no packaging profile gets an empty packaging name.
        val targets = resolvedModule.resolvedTargets.map { resolved ->
            TargetModelImpl(
                targetName = resolved.name,
                relativeOutputFile = resolved.absoluteOutputFile,
                simpleTargetName = resolved.simpleName,
                applicableSourceSets = resolved.applicableSourceSets.map { it.name },
                outputs = resolved.outputs.map { o ->
                    OutputModelImpl(
                        outputName = o.name,
                        packagingName = o.packagingProfile?.name ?: "", 
                        outputLocation = o.outputLocation
                    )
                },
                intermediates = resolved.intermediates.map { i ->
                    IntermediateModelImpl(
                        type = i.name,
                        path = i.paths
                    )
                }
            )
        }

        // Targets that share a simple name contribute their source sets once, taken from the first
        // such target. The final distinctBy then keeps only the first source set of each name, so
        // a name shared by targets with different simple names takes its dependency scopes from
        // whichever target comes first.
        val sourceSets = resolvedModule.resolvedTargets.distinctBy { it.simpleName }.flatMap { target ->
            target.applicableSourceSets.map { resolved ->
                val ssName = resolved.name
                // Every source set of a target gets the same scope list, one entry per key in the
                // target's dependencies config; a null properties value means not exported.
                val dependencyScopes = target.config.dependencies.map { (depName, props) ->
                    DependencyScopeModelImpl(
                        name = depName,
                        exported = props?.exported ?: false,
                        lockFileScope = getLockFileScopeName(target.config, ssName, depName)
                    )
                }
                SourceSetModelImpl(
                    name = ssName,
                    sources = resolved.folders.map { f ->
                        SourceModelImpl(
                            name = f.config.name,
                            description = f.config.description,
                            originatingPlugin = PluginModelImpl(
                                id = f.originatingPlugin.id,
                                isPlatformPlugin = f.originatingPlugin is ResolvedPlatformPlugin
                            )
                        )
                    },
                    dependencyScopes = dependencyScopes
                )
            }
        }.distinctBy { it.name }

        val platformPlugin = resolvedModule.platformPlugin
        // metadataPath carries the platform plugin's id, and feature plugins keep only their ids.
        val result = PluginsModelImpl(
            metadataPath = platformPlugin.id,
            targets = targets,
            sourceSets = sourceSets,
            platformPlugin = PlatformPluginModelImpl(
                platform = moduleConfig.platform,
                type = moduleConfig.type,
            ),
            featurePlugins = resolvedModule.resolvedFeatures.map { FeaturePluginModelImpl(it.id) }
        )
        logger.log(Level.FINE, "Module $modulePath : applied plugin ${result.platform} : ${result.type}")
        if (resolvedModule.resolvedFeatures.isNotEmpty()) {
            logger.log(Level.FINE, "Module $modulePath : applied feature plugin : ${resolvedModule.resolvedFeatures.joinToString { it.id }}")
        }
        return result
    }

    /**
     * The target and dependency name are ignored: a scope maps to the lock file section named
     * after its source set, so source set main gives lock scope main.
     */
    internal fun getLockFileScopeName(target: Target, sourceSetName: String, depName: String): String {
        // Lock file scopes are keyed by source set name.
        return sourceSetName
    }

    private fun calculateDependencies(): List<ScopedDependenciesModel> {
        val moduleLock = loadModuleLock()
        val allScopedDependencies = mutableMapOf<String, MutableMap<String, DependencyModel>>() // scopeName -> id -> DependencyModel
        // Lock definitions indexed by id, used to attach versions and artifacts to refs; the map
        // is empty when no lock file loaded.
        val lockLookupAll = moduleLock?.dependencies?.associateBy { it.id } ?: emptyMap()

        if (moduleLock != null) {
            // 1. Use the lockfile for scoping; it knows compile vs runtime.
            moduleLock.sourceSets.forEach { (scopeName, deps) ->
                deps.forEach { ref ->
                    val id = ref.id ?: ref.module
                    // A ref with neither id nor module is skipped. def is looked up only through
                    // ref.id, so a ref that carries only a module name never has a definition.
                    if (id != null) {
                        val def = ref.id?.let { lumeIdStr -> lockLookupAll[lumeIdStr] }
                        
                        // Scope detection from the compile/runtime flags:
                        val effectiveScope = when {
                            // compile=OFF, runtime=PUBLIC
                            ref.compileFlag == LockCompileFlag.OFF && ref.runtimeFlag == LockRuntimeFlag.PUBLIC -> 
                                DependencyInfo.Scope.RUNTIME
                            // compile=!OFF, runtime=OFF
                            ref.compileFlag != LockCompileFlag.OFF && ref.runtimeFlag == LockRuntimeFlag.OFF -> 
                                DependencyInfo.Scope.PROVIDED
                            // everything else counts as COMPILE
                            else -> DependencyInfo.Scope.COMPILE
                        }

                        // Worked cases for the scope above: compile OFF with runtime OFF matches
                        // neither specific branch and becomes COMPILE, and compile PUBLIC with
                        // runtime PUBLIC is also COMPILE. The module branch is checked before def,
                        // so a ref naming a module is never treated as an external artifact.
                        if (ref.module != null) {
                            // Module reference
                            val normalizedId = LumePaths.normalizeModuleName(id)
                            // Keyed by the normalized name, so when two refs in one scope
                            // normalize to the same module, only the later one is kept; exported
                            // is true only for a PUBLIC compile flag.
                            allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[normalizedId] = DependencyModelImpl(
                                id = normalizedId,
                                requestedVersion = null,
                                resolvedVersion = null,
                                url = null,
                                sha256 = null,
                                cachePath = null,
                                scope = effectiveScope,
                                exported = ref.compileFlag == LockCompileFlag.PUBLIC
                            )
                        } else if (def != null) {
                            // Include the dependency itself
                            val primary = def.getPrimaryArtifact()
                            // An external ref whose id has no definition in the lock is not added
                            // at all. The primary artifact may be absent, which leaves url, hash,
                            // cache path and extracted null.
                            allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[id] = DependencyModelImpl(
                                id = id,
                                requestedVersion = def.requestedVersion,
                                resolvedVersion = def.resolvedVersion,
                                url = primary?.url,
                                sha256 = primary?.sha256,
                                cachePath = primary?.cachePath,
                                extracted = primary?.extracted,
                                scope = effectiveScope,
                                exported = ref.compileFlag == LockCompileFlag.PUBLIC
                            )
                            
                            // Transitive dependencies are not followed here.
                        }
                    }
                }
            }
        } else {
            // 2. No lockfile: take the dependencies from the YAML config.
            val extractors = resolvedModule.dependencyExtractors
            // With no lock, lockLookupAll is empty and the other two lookups are passed empty. So
            // addDependency finds no ref or definition, and each dependency is recorded from its
            // YAML flags alone, keyed by the source set name the extractors return.
            val allDeps = YamlParser.extractAllDependencies(rawConfig, extractors)
            allDeps.forEach { (targetSourceSet, deps) ->
                deps.forEach { rawDep ->
                    addDependency(targetSourceSet, rawDep, emptyMap(), lockLookupAll, emptyMap(), allScopedDependencies)
                }
            }
        }

        // mutableMapOf keeps insertion order, so scopes and their dependencies come out in the
        // order first seen; an overwritten entry keeps its original position.
        return allScopedDependencies.map { (name, deps) ->
            ScopedDependenciesModelImpl(
                name = name,
                dependencies = deps.values.toList()
            )
        }
    }

    /**
     * Adds one YAML-declared dependency to a scope, matching it against per-scope lock refs and
     * lock definitions when those are supplied. Modules are recorded directly, and external
     * coordinates go through resolveAndAddDependency.
     */
    private fun addDependency(
        scopeName: String,
        rawDep: RawDependency,
        lockLookupByScope: Map<String, Map<String, DependencyRef>>,
        lockLookupAll: Map<String, DependencyDef>,
        unversionedLookup: Map<String, DependencyDef>,
        allScopedDependencies: MutableMap<String, MutableMap<String, DependencyModel>>
    ) {
        val depString = rawDep.id
        val isModule = LumePaths.isModuleReference(depString)
        
        // Use existing exact or unversioned lookup
        val ref = if (isModule) {
            lockLookupByScope[scopeName]?.get(depString)
        } else {
            // External ids are matched without their version: group:lib:1.2 becomes group:lib,
            // which is tried as an exact key and then as the first key starting with group:lib:.
            // An id with no colon is used unchanged.
            val parts = depString.split(":")
            val unversioned = if (parts.size >= 2) "${parts[0]}:${parts[1]}" else depString
            lockLookupByScope[scopeName]?.get(unversioned) ?: 
            lockLookupByScope[scopeName]?.entries?.firstOrNull { (id, _) -> id.startsWith("$unversioned:") }?.value
        }

        // Modules are added directly; their scope comes from the lock ref if present, else from the YAML flags.
        if (isModule) {
            // The first entry for a module id in a scope wins, and later declarations of the same
            // module are ignored.
            if (allScopedDependencies[scopeName]?.containsKey(depString) == true) return
            
            // When a lock ref is found it decides the scope, and only the pair of compile OFF and
            // runtime PUBLIC gives RUNTIME; there is no PROVIDED case here. Without a ref, compile
            // false with runtime true gives RUNTIME, and anything else gives COMPILE.
            val effectiveScope = if (ref != null) {
                if (ref.compileFlag == LockCompileFlag.OFF && 
                    ref.runtimeFlag == LockRuntimeFlag.PUBLIC) {
                    DependencyInfo.Scope.RUNTIME
                } else {
                    DependencyInfo.Scope.COMPILE
                }
            } else {
                if (!rawDep.compile && rawDep.runtime) {
                    DependencyInfo.Scope.RUNTIME
                } else {
                    DependencyInfo.Scope.COMPILE
                }
            }
            
            allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[depString] = DependencyModelImpl(
                id = depString,
                requestedVersion = null,
                resolvedVersion = null,
                url = null,
                sha256 = null,
                cachePath = null,
                scope = effectiveScope,
                exported = (ref?.compileFlag == LockCompileFlag.PUBLIC) || rawDep.exported
            )
        } else {
            // External dependency. Find def if in lockfile to get version info.
            val parts = depString.split(":")
            val unversioned = if (parts.size >= 2) "${parts[0]}:${parts[1]}" else depString
            val refId = ref?.id
            // The else covers only the unversioned lookups. When the ref has an id, def comes
            // solely from lockLookupAll, and a missing entry leaves def null with no unversioned
            // retry.
            val def = if (refId != null) lockLookupAll[refId] else unversionedLookup[unversioned] ?: 
                      unversionedLookup.entries.firstOrNull { (id, _) -> id.startsWith("$unversioned:") }?.value
            
            // Scope from the YAML flags
            val effectiveScope = if (!rawDep.compile && rawDep.runtime) {
                DependencyInfo.Scope.RUNTIME
            } else {
                DependencyInfo.Scope.COMPILE
            }
            
            // depString is passed as the fallback id, so an unmatched external dependency is still
            // listed under its declared string.
            resolveAndAddDependency(scopeName, ref, def, effectiveScope, lockLookupAll, allScopedDependencies, depString)
        }
    }

    /**
     * Records def under its lock id, or under the fallback id when def is null. It then walks the
     * definition's transitive ids recursively, adding each to the same scope as RUNTIME.
     */
    internal fun resolveAndAddDependency(
        scopeName: String,
        ref: DependencyRef?,
        def: DependencyDef?,
        scope: DependencyInfo.Scope,
        lockLookupAll: Map<String, DependencyDef>,
        allScopedDependencies: MutableMap<String, MutableMap<String, DependencyModel>>,
        fallbackId: String? = null
    ) {
        // With no definition and no fallback id nothing is added, which is what happens to a
        // transitive id missing from lockLookupAll. An existing entry under the fallback id is
        // left unchanged.
        if (def == null) {
            // Not in the lockfile: add it under the fallback id, if there is one.
            if (fallbackId != null && allScopedDependencies[scopeName]?.containsKey(fallbackId) != true) {
                allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[fallbackId] = DependencyModelImpl(
                    id = fallbackId,
                    requestedVersion = null,
                    resolvedVersion = null,
                    url = null,
                    sha256 = null,
                    cachePath = null,
                    scope = scope,
                    exported = false
                )
            }
            return
        }

        // A ref with compile OFF and runtime PUBLIC forces RUNTIME. Otherwise the caller's scope
        // stands, for example COMPILE from YAML flags, or RUNTIME for a transitive call.
        val effectiveScope = if (ref?.compileFlag == LockCompileFlag.OFF && 
                                ref?.runtimeFlag == LockRuntimeFlag.PUBLIC) {
            DependencyInfo.Scope.RUNTIME
        } else {
            scope
        }

        val lockId = def.id
        // The entry is keyed by the definition's id rather than the declared string, and the first
        // entry wins. So a direct dependency added before it appears as a transitive keeps its own
        // scope. The transitive walk below still runs when this entry already existed.
        if (allScopedDependencies[scopeName]?.containsKey(lockId) != true) {
            val primary = def.getPrimaryArtifact()
            allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[lockId] = DependencyModelImpl(
                id = lockId,
                requestedVersion = def.requestedVersion,
                resolvedVersion = def.resolvedVersion,
                url = primary?.url,
                sha256 = primary?.sha256,
                cachePath = primary?.cachePath,
                extracted = primary?.extracted,
                scope = effectiveScope,
                exported = ref?.compileFlag == LockCompileFlag.PUBLIC
            )
        }

        // Transitive dependencies are added with RUNTIME scope.
        def.transitiveDependencies.forEach { transId ->
            resolveAndAddDependency(scopeName, null, lockLookupAll[transId], DependencyInfo.Scope.RUNTIME, lockLookupAll, allScopedDependencies)
        }
    }

    internal fun loadModuleLock(): ModuleLock? {
        // The lock file is resolved.deps, located directly in the module directory.
        val lockFile = modulePath.resolve("resolved.deps").toFile()
        if (!lockFile.exists()) return null
        return try {
            YamlParser.parseLockfile(lockFile)
        } catch (e: Exception) {
            // A parse failure is recorded as an error together with its cause, and returning null
            // sends calculateDependencies down the YAML path.
            resultBuilder.addError("Error: $modulePath resolved dependencies file located at ${lockFile.absolutePath} : ${e.message}", e)
            null
        }
    }
}
