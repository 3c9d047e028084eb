/*
 * Turns a parsed, untyped build map into dependency lists keyed by source-set name. Main
 * dependencies come from the android block or the top level, KSP processors from the android
 * block, and per-suite blocks from tests. Each helper appends into one shared map through
 * getOrPut, so a key exists only once it holds a dependency. Suites with a dependencies block are
 * also recorded as testing the main source set.
 */
package com.android.tools.lightbuild.android

import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.RawMavenDependency
import com.android.tools.lightbuild.internal.api.RawModuleDependency
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor

/**
 * Key for top-level dependencies and the tested source set recorded for every suite.
 */
private const val MAIN_SOURCE_SET_NAME = "main"

internal class AndroidDependencyExtractor : DependencyExtractor {

    @Suppress("UNCHECKED_CAST")
    override fun extractDependencies(rawMap: Map<String, Any?>): DependencyExtractor.ExtractedDependencies {
        val dependenciesMap = mutableMapOf<String, MutableList<RawDependency>>()
        val mapSourceSetToTestedSourceSet = mutableMapOf<String, String>()

        // A missing or non-map android entry gives null, so every lookup falls back to the top
        // level or is skipped.
        val androidMap = rawMap[AndroidDslNames.ANDROID] as? Map<String, Any>

        // The android block wins; the top level is read only when android has no dependencies key.
        // A non-map value under android still yields null, with no fallback.
        val mainDepsMap = (androidMap?.get(AndroidDslNames.DEPENDENCIES)
                ?: rawMap[AndroidDslNames.DEPENDENCIES]) as? Map<*, *>
        mainDepsMap?.let {
            extractDepsFromNode(it, MAIN_SOURCE_SET_NAME, dependenciesMap)
        }

        // Unlike main dependencies, KSP processors are read only from inside the android block.
        val kspDepsMap = androidMap?.get(AndroidDslNames.KSP_PROCESSOR_TAG) as? Map<*, *>
        kspDepsMap?.let {
            extractKspDepsFromNode(it, "ksp", dependenciesMap)
        }

        val testsMap = (androidMap?.get(AndroidDslNames.TESTS)
                ?: rawMap[AndroidDslNames.TESTS]) as? Map<*, *>
        testsMap?.forEach { (suiteNameAny, suiteConfigAny) ->
            val suiteName = suiteNameAny.toString()
            // Suites whose config is not a map are skipped without error.
            val suiteConfig = suiteConfigAny as? Map<String, Any?> ?: return@forEach
            (suiteConfig[AndroidDslNames.DEPENDENCIES] as? Map<*, *>)?.let {
                // Set only when the suite has a dependencies block, so a suite with KSP processors
                // alone gets no entry.
                mapSourceSetToTestedSourceSet[suiteName] = MAIN_SOURCE_SET_NAME
                extractDepsFromNode(it, suiteName, dependenciesMap)
            }
            (suiteConfig[AndroidDslNames.KSP_PROCESSOR_TAG] as? Map<*, *>)?.let {
                // A suite named unitTest gives the scope kspUnitTest.
                val kspScopeName = "ksp${suiteName.replaceFirstChar(Char::uppercase)}"
                extractKspDepsFromNode(it, kspScopeName, dependenciesMap)
            }
        }

        return DependencyExtractor.ExtractedDependencies(dependenciesMap, mapSourceSetToTestedSourceSet)
    }

    /**
     * Only string entries are kept, and each becomes a compile-only, non-exported dependency:
     * onCompile true, onRuntime false, exported false.
     */
    private fun extractKspDepsFromNode(depsNode: Map<*, *>, sourceSetName: String,
                                       dependenciesMap: MutableMap<String, MutableList<RawDependency>>) {
        (depsNode[AndroidDslNames.MAVEN] as? List<*>)?.filterIsInstance<String>()?.forEach { depId ->
            val dep = RawMavenDependency(depId, true, false, false)
            dependenciesMap.getOrPut(sourceSetName) { mutableListOf() }.add(dep)
        }
        (depsNode[AndroidDslNames.MODULE] as? List<*>)?.filterIsInstance<String>()?.forEach { depId ->
            val dep = RawModuleDependency(depId, true, false, false)
            dependenciesMap.getOrPut(sourceSetName) { mutableListOf() }.add(dep)
        }
    }

    private fun extractDepsFromNode(
        depsNode: Map<*, *>,
        sourceSetName: String,
        dependenciesMap: MutableMap<String, MutableList<RawDependency>>
    ) {
        (depsNode[AndroidDslNames.MAVEN] as? List<*>)?.forEach { depItem ->
            parseDependencyItem(depItem, true)?.let {
                dependenciesMap.getOrPut(sourceSetName) { mutableListOf() }.add(it)
            }
        }
        (depsNode[AndroidDslNames.MODULE] as? List<*>)?.forEach { depItem ->
            parseDependencyItem(depItem, false)?.let {
                dependenciesMap.getOrPut(sourceSetName) { mutableListOf() }.add(it)
            }
        }
    }

    /**
     * Parses one item: a bare string is on compile and runtime but not exported, while a map
     * carries scope options.
     */
    private fun parseDependencyItem(item: Any?, isMaven: Boolean): RawDependency? {
        return when (item) {
            is String -> if (isMaven) RawMavenDependency(item, true, true, false) else RawModuleDependency(item, true, true, false)
            is Map<*, *> -> {
                // Only the first entry of the map is read; an empty map or a null key gives no
                // dependency.
                val entry = item.entries.firstOrNull() ?: return null
                val rawId = entry.key?.toString() ?: return null
                val options = entry.value as? Map<*, *>
                // Scope values are lowercased, so PUBLIC matches public; a missing compile
                // defaults to private and a missing runtime to public.
                val compileScope = options?.get(AndroidDslNames.COMPILE)?.toString()?.lowercase() ?: AndroidDslNames.COMPILE_PRIVATE
                val runtimeScope = options?.get(AndroidDslNames.RUNTIME)?.toString()?.lowercase() ?: AndroidDslNames.RUNTIME_PUBLIC
                val type = options?.get(AndroidDslNames.TYPE)?.toString()

                // For {lib: {compile: public, runtime: off}}: onCompile true, isExported true,
                // onRuntime false. With no options, onCompile true, isExported false, onRuntime
                // true.
                val onCompile = compileScope != AndroidDslNames.COMPILE_OFF
                val isExported = compileScope == AndroidDslNames.COMPILE_PUBLIC
                val onRuntime = runtimeScope != AndroidDslNames.RUNTIME_OFF

                // A type of test-fixtures rewrites lib to testFixtures(lib); any other type leaves
                // the id unchanged.
                val id = if (type == AndroidDslNames.TEST_FIXTURES_TYPE) "${AndroidDslNames.TEST_FIXTURES_PREFIX}($rawId)" else rawId

                if (isMaven) {
                    RawMavenDependency(id, onCompile, onRuntime, isExported)
                } else {
                    RawModuleDependency(id, onCompile, onRuntime, isExported)
                }
            }
            else -> null
        }
    }
}
