/*
 * Builds an IDE sync model (SyncInfo) from per-module build models and project configuration, and
 * writes it to a file as pretty-printed JSON. exportModels walks each module's source sets and
 * turns each usable one into a source-set module entry with platform and task info. Along the way
 * it collects dependency edges and fills library tables keyed by id, then adds one holder entry
 * per module plus one for the project root. All collections are sorted before returning so the
 * output is stable. Project-level JDK, SDK, Kotlin, build binary and lightbuild data come from raw
 * config, local.properties, environment variables and folder probes. writeToYaml registers the
 * PlatformInfo subclasses so that polymorphic platform data can be encoded.
 */
package org.melrator.ide.api.model.dump

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.PluginsModel
import org.melrator.ide.api.SourceSetModel
import org.melrator.ide.api.TargetModel
import org.melrator.ide.api.model.schema.AndroidLibraryInfo
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.BuildInfo
import org.melrator.ide.api.model.schema.DependencyInfo
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.JdkInfo
import org.melrator.ide.api.model.schema.JvmPlatformInfo
import org.melrator.ide.api.model.schema.KotlinInfo
import org.melrator.ide.api.model.schema.LibraryInfo
import org.melrator.ide.api.model.schema.LightbuildInfo
import org.melrator.ide.api.model.schema.ModuleInfo
import org.melrator.ide.api.model.schema.PlatformInfo
import org.melrator.ide.api.model.schema.SdkInfo
import org.melrator.ide.api.model.schema.SourceFolder
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.TaskInfo

/**
 * Translates raw Lightbuild module models and project configuration into the IDE sync model.
 */
object ModelExporter {
    /**
     * Runs in one pass over the modules map, filling the local collections below as source sets
     * are visited and sorting them only at the end. Blank module names and source sets without an
     * applicable target are reported to problemReporter and skipped; they do not abort the export.
     */
    fun exportModels(
        projectName: String,
        projectRoot: File,
        modules: Map<String, ModuleModel>,
        projectRawConfig: Map<String, Any?> = emptyMap(),
        problemReporter: ProblemReporter
    ): SyncInfo {
        // Keyed by dependency id so that a jar used by several source sets yields one LibraryInfo;
        // putIfAbsent keeps the jar path from the first occurrence seen.
        val jvmLibraries = mutableMapOf<String, LibraryInfo>()
        // Deduplicated by id in the same way, but an entry is only added when the aar has an
        // extracted directory.
        val androidLibraries = mutableMapOf<String, AndroidLibraryInfo>()
        // Holds both holder entries and source-set entries; sorted by name before it is returned.
        val modulesInfo = mutableListOf<ModuleInfo>()
        // Can receive equal edges more than once when a dependency shows up in several matching
        // scope groups; distinct() at the end drops entries that are equal.
        val dependencyInfos = mutableListOf<DependencyInfo>()

        // 1. Create the "Holder Module" (The Root of the IDE tree)
        modulesInfo.add(HolderModuleInfo(projectName, projectRoot, emptyList()))

        // 2. Process Source Project Modules
        modules.forEach forEachModule@{ (moduleName, moduleModel) ->
            if (moduleName.isBlank()) {
                // Reported as an error but the loop moves on; such a module produces no holder or
                // source-set entries.
                problemReporter.report(
                    "InvalidConfiguration",
                    Severity.ERROR,
                    "Module name cannot be blank for module at ${moduleModel.modulePath}"
                )
                // The labelled return acts like continue for forEach; a bare return would leave
                // exportModels itself.
                return@forEachModule
            }
            // Shared as the root of every source-set entry of this module and of its holder entry.
            val moduleRoot = moduleModel.modulePath.toFile()
            // Collects the source-set module names that become the children of this module's
            // holder entry.
            val childModuleNames = mutableListOf<String>()

            // Everything produced for the module, including source sets, dependencies and tasks,
            // is derived from its plugins model here.
            moduleModel.plugins.let { pluginsModel ->
                pluginsModel.sourceSets.forEach forEachSourceSet@{ sourceSet ->
                    if (pluginsModel.type == "application" && pluginsModel.platform == "android" && sourceSet.name != "main") {
                        // Ignore test source sets and androidTest source set in apps
                        return@forEachSourceSet
                    }
                    // Source-set modules are named "<module>.<sourceSet>", e.g. module "lib" with
                    // source set "test" gives "lib.test". Module references below append ".main",
                    // and non-main source sets link to "$moduleName.main", so both rely on this
                    // form.
                    val sourceSetName = "$moduleName.${sourceSet.name}"
                    childModuleNames.add(sourceSetName)

                    // Find the first applicable target
                    val target = pluginsModel.targets.firstOrNull {
                        // Only the first target listing this source set feeds createPlatformInfo,
                        // so the order of pluginsModel.targets decides which target's outputs and
                        // intermediates are used.
                        it.applicableSourceSets.contains(sourceSet.name)
                    }
                    // When no target is found, nothing else is produced for this source set: no
                    // module entry, no dependency edges and no edge to main.
                    if (target == null) {
                        problemReporter.report(
                            "IdeModelError",
                            Severity.ERROR,
                            "No target applies to source set `$sourceSetName` " +
                                    "in pluginsModel ${pluginsModel.platform}:${pluginsModel.type}"
                        )
                    } else {
                        // Create Platform Info
                        val platformInfo = createPlatformInfo(
                            pluginsModel, sourceSet, moduleModel, problemReporter, target
                        ) ?: return@forEachSourceSet // skip invalid source sets

                        // Extract Kotlin Info
                        val kotlinInfo = extractKotlinInfo(moduleModel.rawConfig)

                        // Create Task Info (Each target is a task)
                        val targetsForSourceSet = pluginsModel.targets.filter {
                            // Unlike the platform lookup, every applicable target becomes a task,
                            // so a source set covered by two targets gets two TaskInfo entries.
                            it.applicableSourceSets.contains(sourceSet.name)
                        }
                        // Only "test" and "androidTest" mark their tasks as tests; tasks of
                        // "integrationTest" or "testFixtures" get isTest false.
                        val taskInfoList = extractTaskInfo(
                            targetsForSourceSet,
                            isTest = sourceSet.name == "test" || sourceSet.name == "androidTest"
                        )

                        // Reached only when createPlatformInfo returned non-null, so rejected
                        // source sets add no module entry and no dependency edges.
                        modulesInfo.add(
                            SourceSetModuleInfo(
                                name = sourceSetName,
                                root = moduleRoot,
                                platformInfo = platformInfo,
                                kotlinInfo = kotlinInfo,
                                taskInfoList = taskInfoList
                            )
                        )

                        // Extract Dependencies
                        val ssScopes = sourceSet.dependencyScopes.map { it.lockFileScopeName }.toSet()
                        // The source set's scopes are mapped to lock-file scope names, and only
                        // dependency groups whose scopeName is among them are attached; e.g.
                        // scopes mapping to "compile" and "runtime" pick up both groups.
                        val scopedDependencies = moduleModel.dependencies.filter {
                            ssScopes.contains(it.scopeName)
                        }
                        // Each dependency produces at most one edge from this source set; the when
                        // below picks the kind of edge or drops it.
                        scopedDependencies.forEach { scopedDeps ->
                            scopedDeps.dependencies.forEach forEachDependency@{ dep ->
                                val path = dep.absoluteCachePath
                                // Order matters: module references are matched before the cache
                                // path is looked at, so a module dependency needs no cache path,
                                // while any other dependency without one is dropped.
                                val depTarget = when {
                                    // module reference
                                    LumePaths.isModuleReference(dep.id) -> {
                                        // IDE always depend on module.main
                                        val depModuleName = LumePaths.toFileSystemPath(dep.id) + ".main"
                                        // The id is turned into a path with
                                        // LumePaths.toFileSystemPath and suffixed with ".main" to
                                        // match the source-set names built above; module edges add
                                        // nothing to the library tables.
                                        DependencyInfo.DependencyTarget.Module(
                                            targetName = depModuleName,
                                            scope = dep.scope,
                                            exported = dep.exported
                                        )
                                    }

                                    // Non-module dependencies without a cached file produce no
                                    // edge at all.
                                    path == null -> return@forEachDependency
                                    // jvm library or android library
                                    path.endsWith("aar") -> {
                                        // The edge is created whether or not the aar was
                                        // extracted; only the library table entry below needs the
                                        // extracted directory.
                                        val library = DependencyInfo.DependencyTarget.AndroidLibrary(
                                            idePath = dep.id,
                                            scope = dep.scope,
                                            exported = dep.exported,
                                        )
                                        // The library directory is the extracted location, not the
                                        // aar file itself; the first source set that meets this id
                                        // fixes the directory.
                                        dep.extractedAbsolutePath?.let { extractedPath ->
                                            androidLibraries.putIfAbsent(
                                                dep.id, AndroidLibraryInfo(
                                                    idePath = dep.id,
                                                    libraryDir = File(extractedPath)
                                                )
                                            )
                                        }
                                        library
                                    }

                                    // Checked after "aar" and matched by suffix only; a path that
                                    // ends in neither falls to else and is dropped.
                                    path.endsWith("jar") -> {
                                        val library = DependencyInfo.DependencyTarget.Library(
                                            idePath = dep.id, scope = dep.scope, exported = dep.exported
                                        )
                                        // The recorded jar is the cached absolute path exactly as
                                        // the dependency gives it.
                                        jvmLibraries.putIfAbsent(
                                            dep.id, LibraryInfo(
                                                idePath = dep.id,
                                                jarFile = File(path)
                                            )
                                        )
                                        library
                                    }

                                    else -> return@forEachDependency
                                }
                                // Reached only for the three branches that return a target; the
                                // others leave this lambda through its label.
                                dependencyInfos.add(DependencyInfo(sourceSetName, depTarget))
                            }
                        }
                        // Add main source set as a compile dependency of other source sets of the same moduleModel
                        if (sourceSet.name != "main") {
                            // E.g. "lib.test" gains a COMPILE edge to "lib.main". Non-main source
                            // sets of Android applications never get here, because they were
                            // skipped at the top of the loop.
                            dependencyInfos.add(
                                DependencyInfo(
                                    from = sourceSetName,
                                    target = DependencyInfo.DependencyTarget.Module(
                                        targetName = "$moduleName.main",
                                        scope = DependencyInfo.Scope.COMPILE,
                                    )
                                )
                            )
                        }
                    }
                }
            }
            // Making Holder Modules
            modulesInfo.add(
                HolderModuleInfo(
                    name = moduleName,
                    root = moduleRoot,
                    children = childModuleNames.sorted().distinct()
                )
            )
        }

        // Sorting by idePath keeps the serialized order independent of the maps' insertion order.
        val sortedJvmLibraries = jvmLibraries.values.toList().sortedBy { it.idePath }
        val sortedAndroidLibraries = androidLibraries.values.toList().sortedBy { it.idePath }
        // Sorting by name interleaves holders with their source sets, e.g. "lib", "lib.main",
        // "lib.test", and places the project holder by projectName.
        val sortedModules = modulesInfo.sortedBy { it.name }
        // Duplicates are removed first; the sort key joins from, target name and scope with ':'.
        val sortedDependencyInfo = dependencyInfos.distinct()
            .sortedBy { it.from + ":" + it.target.targetName + ":" + it.target.scope }

        // The project-level lookups below do not depend on each other; the JDK and SDK lookups
        // each read local.properties separately.
        val jdkInfo = extractJdkInfo(projectRoot, projectRawConfig)
        val sdkInfo = extractSdkInfo(projectRoot, projectRawConfig)
        // Takes modules as well so that a resolved stdlib version can be preferred over the raw
        // config.
        val projectKotlinInfo = extractProjectKotlinInfo(projectRawConfig, modules)
        val buildInfo = extractBuildInfo(projectRawConfig)
        val lightbuildInfo = extractLightbuildInfo(projectRawConfig)
        return SyncInfo(
            modules = sortedModules,
            dependencies = sortedDependencyInfo,
            libraries = sortedJvmLibraries,
            androidLibraries = sortedAndroidLibraries,
            jdkInfo = jdkInfo,
            sdkInfo = sdkInfo,
            projectLevelKotlinInfo = projectKotlinInfo,
            buildInfo = buildInfo,
            lightbuildInfo = lightbuildInfo
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun extractLightbuildInfo(projectRawConfig: Map<String, Any?>): LightbuildInfo? {
        // A missing or non-map "lightbuild" entry yields null instead of an error; the cast only
        // checks that the value is a Map, not its key or value types.
        val lightbuildConfig = projectRawConfig["lightbuild"] as? Map<String, Any?> ?: return null
        // Any value is accepted through toString, so a number or a string both work; a missing
        // version also yields null.
        val version = lightbuildConfig["version"]?.toString() ?: return null
        return LightbuildInfo(version = version)
    }

    /**
     * Order of precedence: jdk.dir, then java.home in local.properties, then the java.home system
     * property of the running JVM; returns null only when none of these is set.
     */
    @Suppress("UNCHECKED_CAST")
    private fun extractJdkInfo(projectRoot: File, projectRawConfig: Map<String, Any?>): JdkInfo? {
        // Try to get version from project config
        val buildConfig = projectRawConfig["build"] as? Map<String, Any?>
        val javaSpec = buildConfig?.get("java") as? Map<String, Any?>
        val version = javaSpec?.get("version")?.toString()

        // Try to get path from local.properties (jdk.dir)
        val localProperties = File(projectRoot, "local.properties")
        // The file is read only if it exists; an I/O error while reading is not caught here and
        // propagates out of exportModels.
        if (localProperties.exists()) {
            val props = java.util.Properties()
            // use closes the stream even if load throws.
            java.io.FileInputStream(localProperties).use { props.load(it) }
            // jdk.dir wins when both keys are present in the file.
            val jdkDir = props.getProperty("jdk.dir") ?: props.getProperty("java.home")
            if (jdkDir != null) {
                val jdkFile = File(jdkDir)
                // Relative values are resolved against the project root, e.g. "jdk" becomes
                // <projectRoot>/jdk; the path is not checked for existence.
                return JdkInfo(path = if (jdkFile.isAbsolute) jdkFile else File(projectRoot, jdkDir))
            }
        }

        // Fallback to current JVM
        val javaHome = System.getProperty("java.home")
        if (javaHome != null) {
            val javaHomeFile = File(javaHome)
            return JdkInfo(path = if (javaHomeFile.isAbsolute) javaHomeFile else File(projectRoot, javaHome))
        }

        return null
    }

    /**
     * Order of precedence: sdk.dir from local.properties, then ANDROID_HOME, then fixed folders
     * under user.home; returns null, with nothing reported, when all of them fail.
     */
    private fun extractSdkInfo(projectRoot: File, projectRawConfig: Map<String, Any?>): SdkInfo? {
        // Try to get path from local.properties (sdk.dir)
        val localProperties = File(projectRoot, "local.properties")
        if (localProperties.exists()) {
            val props = java.util.Properties()
            java.io.FileInputStream(localProperties).use { props.load(it) }
            val sdkDir = props.getProperty("sdk.dir")
            if (sdkDir != null) {
                val sdkFile = File(sdkDir)
                // Unlike the later steps, this path is returned without checking that it exists,
                // and a relative sdk.dir is resolved against the project root.
                return SdkInfo(path = if (sdkFile.isAbsolute) sdkFile else File(projectRoot, sdkDir))
            }
        }

        // Try ANDROID_HOME env
        val androidHome = System.getenv("ANDROID_HOME")
        // ANDROID_HOME is used only if it names an existing path; otherwise the search goes on.
        if (androidHome != null) {
            val sdkFile = File(androidHome)
            if (sdkFile.exists()) { return SdkInfo(path = sdkFile) }
        }

        // Try common dev machine locations (Mac, Windows, Linux)
        val userHome = File(System.getProperty("user.home"))
        // Checked in list order under user.home, and the first folder that exists wins.
        val commonPaths = listOf(
            "Library/Android/sdk",        // Mac: ANDROID_HOME=$HOME/Library/Android/sdk
            "AppData/Local/Android/Sdk",   // Windows: $HOME/AppData/Local/Android/Sdk
            "Android/Sdk"                  // Linux: $HOME/Android/Sdk
        )

        for (path in commonPaths) {
            val candidate = userHome.resolve(path)
            if (candidate.exists()) {
                return SdkInfo(path = candidate)
            }
        }

        return null
    }
    
    /**
     * Order of precedence: the stdlib version from any module's dependencies, then a fixed level
     * when any module's platform is "android", then the "kotlin" map in project raw config, else
     * null.
     */
    private fun extractProjectKotlinInfo(projectRawConfig: Map<String, Any?>, modules: Map<String, ModuleModel>): KotlinInfo? {
        // 1. Use the first kotlin-stdlib dependency found in any module
        val kotlinStdlibDep = modules.values
            .asSequence()
            .flatMap { it.dependencies }
            .flatMap { it.dependencies }
            .firstOrNull { 
                // The id must match exactly, so artifacts with a longer id such as
                // kotlin-stdlib-jdk8 are not picked; the iteration order of modules and of their
                // scope groups decides which match is found first.
                it.id == "org.jetbrains.kotlin:kotlin-stdlib"
            }

        if (kotlinStdlibDep != null) {
            // The resolved version is preferred over the requested one; if both are null, no other
            // stdlib entry is tried and the next step is used.
            val version = kotlinStdlibDep.resolvedVersion ?: kotlinStdlibDep.requestedVersion
            if (version != null) {
                // E.g. "1.9.20" -> languageLevel="1.9"
                val majorMinor = version.split('.').take(2).joinToString(".")
                return KotlinInfo(
                    languageLevel = majorMinor,
                    apiLevel = majorMinor,
                    stdlib = "org.jetbrains.kotlin:kotlin-stdlib"
                )
            }
        }
        
        // 2. Projects with Android modules get a fixed level, others fall back to the project raw config
        val hasAndroidModules = modules.values.any { it.plugins.platform == "android" }
        // When no stdlib version was found and any module's platform is "android",
        // projectRawConfig is not consulted at all.
        if (hasAndroidModules) {
            return KotlinInfo(
                languageLevel = "2.3",
                apiLevel = "2.3",
                stdlib = "org.jetbrains.kotlin:kotlin-stdlib"
            )
        }

        // A missing or non-map "kotlin" entry returns null; each field is optional, the levels
        // default to "2.1" and stdlib defaults to null.
        val kotlinConfig = projectRawConfig["kotlin"] as? Map<String, Any?> ?: return null
        val languageLevel = kotlinConfig["languageLevel"]?.toString() ?: "2.1"
        val apiLevel = kotlinConfig["apiLevel"]?.toString() ?: "2.1"
        val stdlib = kotlinConfig["stdlib"]?.toString()
        return KotlinInfo(languageLevel, apiLevel, stdlib)
    }

    private fun extractBuildInfo(projectRawConfig: Map<String, Any?>): BuildInfo? {
        // Returns null unless buildBinary is a String; a value of any other type is ignored
        // without a report.
        val path = projectRawConfig["buildBinary"] as? String ?: return null
        @Suppress("UNCHECKED_CAST")
        val env = projectRawConfig["buildEnvironment"] as? Map<String, Any?> ?: emptyMap()
        // toSortedMap orders the variables by key so that the serialized output is deterministic.
        return BuildInfo(File(path), env.toSortedMap())
    }

    /**
     * Android source sets always get some info, and platforms other than "android" and "jvm" fall
     * back to a JVM library entry. Null comes back only for unknown JVM source set names, after
     * they have been reported, and exportModels then skips the source set.
     */
    private fun createPlatformInfo(
        plugin: PluginsModel,
        sourceSet: SourceSetModel,
        moduleModel: ModuleModel,
        problemReporter: ProblemReporter,
        target: TargetModel
    ): PlatformInfo? {
        val sourceSetName = sourceSet.name
        val rawConfig = moduleModel.rawConfig
        val root = moduleModel.modulePath.toFile()
        val targetName = target.simpleTargetName
        // Sources contributed by non-platform plugins become feature folders resolved against the
        // module root and tagged with the plugin id; only some of the Android shapes below receive
        // them.
        val featurePluginsSources = sourceSet.sources.filter {
            !it.originatingPlugin.isPlatformPlugin()
        }.map {
            SourceFolder(root.resolve(it.name), it.originatingPlugin.id)
        }
        return when (plugin.platform) {
            "android" -> {
                // A missing android section counts as empty, so namespace becomes "" and derived
                // ids such as "$namespace.test" become ".test".
                val androidConfig = rawConfig["android"] as? Map<String, Any?> ?: emptyMap()
                val namespace = androidConfig["namespace"]?.toString() ?: ""
                // Extract compileSdkVersion string from structured map or fallback to flat scalar
                val compileSdkObj = androidConfig["compileSdk"]
                // In the structured form the first match wins: a non-empty preview, then a
                // non-empty canary, then beta (which needs both apiLevel and betaVersion), then
                // the release apiLevel; e.g. preview "X" gives "android-X".
                val sdkTargetHashString = if (compileSdkObj is Map<*, *>) {
                    val versionObj = compileSdkObj["version"] as? Map<*, *>
                    val releaseObj = versionObj?.get("release") as? Map<*, *>

                    // Values go through toString().toIntOrNull(), so a non-numeric field counts as
                    // absent and does not stop the export.
                    val apiLevel = releaseObj?.get("apiLevel")?.toString()?.toIntOrNull()
                    val minorApiLevel = releaseObj?.get("minorApiLevel")?.toString()?.toIntOrNull()
                    val sdkExtension = releaseObj?.get("sdkExtension")?.toString()?.toIntOrNull()

                    val preview = versionObj?.get("preview")?.toString()
                    val canary = versionObj?.get("canary")?.toString()

                    val betaObj = versionObj?.get("beta") as? Map<*, *>
                    val betaApiLevel = betaObj?.get("apiLevel")?.toString()?.toIntOrNull()
                    val betaMinorApiLevel = betaObj?.get("minorApiLevel")?.toString()?.toIntOrNull()
                    val betaVersion = betaObj?.get("betaVersion")?.toString()?.toIntOrNull()

                    when {
                        !preview.isNullOrEmpty() -> "android-$preview"
                        !canary.isNullOrEmpty() -> "android-canary-$canary"
                        // E.g. beta apiLevel 36 with betaVersion 2 and no minor gives
                        // "android-36.0-beta2", since the minor part defaults to 0.
                        betaApiLevel != null && betaVersion != null -> {
                            val minorPart = betaMinorApiLevel ?: 0
                            "android-${betaApiLevel}.${minorPart}-beta$betaVersion"
                        }
                        // Traced examples: apiLevel 34 with sdkExtension 7 gives
                        // "android-34-ext7"; 37 with no minor gives "android-37.0"; 36 with minor
                        // 1 gives "android-36.1".
                        apiLevel != null -> {
                            var sdkString = "android-$apiLevel"
                            if (apiLevel >= 37 && minorApiLevel == null) {
                                sdkString += ".0"
                            } else if (minorApiLevel != null) {
                                sdkString += ".$minorApiLevel"
                            }
                            if (sdkExtension != null) {
                                sdkString += "-ext$sdkExtension"
                            }
                            sdkString
                        }
                        else -> "android-34"
                    }
                } else {
                    // A non-map value is used through its string form, e.g. 35 becomes
                    // "android-35"; a missing value falls back to "android-34".
                    compileSdkObj?.let { "android-$it" } ?: "android-34"
                }
                // Directories come from the target's "classes" intermediate and are empty when it
                // is absent, except in the library branch below, which requires it.
                val classesIntermediate = target.intermediates.firstOrNull { it.name == "classes" }
                val classesDirs = classesIntermediate?.relativeLocations?.map { it.toFile() } ?: emptyList()

                // The source set name is checked before the plugin type, so "test", "testFixtures"
                // and "androidTest" get their own shapes whatever the plugin type. In applications
                // only "main" reaches this point.
                when (sourceSetName) {
                    "test" -> AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo(
                        name = sourceSetName,
                        classesDirs = classesDirs,
                        sdkTargetHashString = sdkTargetHashString,
                        root = root,
                        targetName = targetName,
                        featurePluginsSources = featurePluginsSources
                    )

                    "testFixtures" -> AndroidPlatformInfo.LibraryModuleInfo(
                        namespace = "$namespace.testFixtures",
                        classesDirs = emptyList(),
                        sdkTargetHashString = sdkTargetHashString,
                        root = root,
                        outputs = emptyList(),
                        name = "testFixtures",
                        targetName = targetName,
                        featurePluginsSources = featurePluginsSources
                    )

                    "androidTest" -> AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo(
                        name = sourceSetName,
                        classesDirs = classesDirs,
                        testApplicationId = androidConfig["testApplicationId"]?.toString() ?: "$namespace.test",
                        sdkTargetHashString = sdkTargetHashString,
                        root = root,
                        targetName = targetName,
                        featurePluginsSources = featurePluginsSources
                    )

                    else -> {
                        // The remaining source sets, "main" included, are shaped by plugin.type.
                        when (plugin.type) {
                            "application" -> {
                                // Falls back to the namespace when no applicationId is configured.
                                val applicationId = androidConfig["applicationId"]?.toString() ?: namespace
                                val packaging = androidConfig["packaging"] as? Map<String, Any?>
                                val debugPack = packaging?.get("debug") as? Map<String, Any?>
                                val releasePack = packaging?.get("release") as? Map<String, Any?>
                                val releaseOutput = releasePack?.get("output")?.toString()
                                // The suffix defaults to ".debug" even without any packaging
                                // config, so e.g. "demo.app" becomes "demo.app.debug"; an explicit
                                // empty suffix leaves the id unchanged.
                                val idSuffix = debugPack?.get("applicationIdSuffix")?.toString() ?: ".debug"
                                val suffixedApplicationId = applicationId + idSuffix

                                // Any one of three signals is enough: a debug packaging map, an
                                // output packaged as "debug" (any case), or "debug" anywhere in
                                // target.targetName, which is not the simpleTargetName used
                                // elsewhere.
                                val isDebug = debugPack != null ||
                                        target.outputs.any { it.packagingName.equals("debug", ignoreCase = true) } ||
                                        target.targetName.contains("debug", ignoreCase = true)


                                // root and assets are fixed to src/main and src/main/assets under
                                // the module, not taken from the source set's sources.
                                AndroidPlatformInfo.AppModuleInfo(
                                    applicationId = suffixedApplicationId,
                                    root = root.resolve("src/main"),
                                    assets = root.resolve("src/main/assets"),
                                    outputs = target.outputs.map {
                                        // Output locations are relative and are resolved against
                                        // the module root.
                                        AndroidPlatformInfo.TargetOutputInfo(
                                            it.packagingName, it.outputName, root.resolve(it.outputLocation)
                                        )
                                    },
                                    targetName = targetName,
                                    debuggable = isDebug,
                                    sdkTargetHashString = sdkTargetHashString
                                )
                            }

                            "test" -> {
                                // For the "test" plugin type, the configured applicationId serves
                                // as the test application id and defaults to "$namespace.test".
                                val applicationId = androidConfig["applicationId"]?.toString() ?: "$namespace.test"
                                AndroidPlatformInfo.TestModuleInfo(
                                    targetName = targetName,
                                    classesDirs = classesDirs,
                                    testApplicationId = applicationId,
                                    sdkTargetHashString = sdkTargetHashString,
                                    root = root,
                                    name = sourceSetName,
                                    featurePluginsSources = featurePluginsSources
                                )
                            }

                            else -> {
                                val targetOutputs = target.outputs.map {
                                    AndroidPlatformInfo.TargetOutputInfo(
                                        it.packagingName, it.outputName, root.resolve(it.outputLocation)
                                    )
                                }
                                // Library modules require a "classes" intermediate on the target;
                                // without one, the !! throws NullPointerException out of
                                // exportModels.
                                AndroidPlatformInfo.LibraryModuleInfo(
                                    namespace = namespace,
                                    classesDirs = target.intermediates.firstOrNull { it.name == "classes" }!!
                                        .relativeLocations.map { it.toFile() },
                                    sdkTargetHashString = sdkTargetHashString,
                                    root = root,
                                    outputs = targetOutputs,
                                    name = sourceSetName,
                                    targetName = targetName,
                                    featurePluginsSources = featurePluginsSources
                                )
                            }
                        }
                    }
                }
            }

            "jvm" -> when (sourceSetName) {
                "main" -> JvmPlatformInfo.LibraryModuleInfo(
                    sourceSetName = sourceSetName,
                    modulePath = root,
                    targetName = targetName
                )

                "test" -> JvmPlatformInfo.JvmTestSuiteInfo(
                    sourceSetName = sourceSetName,
                    modulePath = root,
                    targetName = targetName
                )

                "testFixtures" -> JvmPlatformInfo.LibraryModuleInfo(
                    sourceSetName = sourceSetName,
                    modulePath = root,
                    targetName = targetName
                )

                "integrationTest" -> JvmPlatformInfo.JvmTestSuiteInfo(
                    sourceSetName = sourceSetName,
                    modulePath = root,
                    targetName = targetName
                )

                else -> {
                    // Only the JVM source set names main, test, testFixtures and integrationTest
                    // are accepted; any other name is reported here.
                    problemReporter.report(
                        "UnknownSourceSetName",
                        Severity.ERROR,
                        "Unknown source set $sourceSetName in plugin ${plugin.platform}:${plugin.type}"
                    )
                    null
                }
            }

            else -> JvmPlatformInfo.LibraryModuleInfo(
                sourceSetName = sourceSetName,
                modulePath = root,
                targetName = targetName
            )
        }
    }

    private fun extractKotlinInfo(rawConfig: Map<String, Any?>): KotlinInfo? {
        return null
    }

    /**
     * Produces one TaskInfo per target, in the order given; a null relativeOutputFile gives a task
     * without an output path.
     */
    private fun extractTaskInfo(
        targets: List<TargetModel>,
        isTest: Boolean = false
    ): List<TaskInfo> {
        return targets.map {
            TaskInfo(
                task = it.targetName,
                outputFilePath = it.relativeOutputFile?.toFile(),
                isTest = isTest
            )
        }
    }


    /**
     * The SerializersModule registers the eight PlatformInfo subclasses so that the polymorphic
     * platformInfo field can be encoded; a subclass missing from this list fails with a
     * SerializationException when it is encoded.
     */
    fun writeToYaml(dump: SyncInfo, outputFile: File) {
        val module = SerializersModule {
            polymorphic(PlatformInfo::class) {
                subclass(AndroidPlatformInfo.AppModuleInfo::class)
                subclass(AndroidPlatformInfo.LibraryModuleInfo::class)
                subclass(AndroidPlatformInfo.TestModuleInfo::class)
                subclass(AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo::class)
                subclass(AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo::class)
                subclass(JvmPlatformInfo.AppModuleInfo::class)
                subclass(JvmPlatformInfo.LibraryModuleInfo::class)
                subclass(JvmPlatformInfo.JvmTestSuiteInfo::class)
            }
        }
        // encodeDefaults = false leaves out properties still equal to their declared defaults, and
        // prettyPrint indents the output.
        val json = Json {
            serializersModule = module
            prettyPrint = true
            encodeDefaults = false
        }
        // The text is JSON from Json.encodeToString; writeText replaces any existing file content
        // and uses UTF-8 by default.
        val jsonString = json.encodeToString(SyncInfo.serializer(), dump)
        outputFile.writeText(jsonString)
    }
}
