/*
 * Builds a Gradle Groovy build script for one Android module from the project model and its
 * resolved dependency lock, and writes it to the given file. export calls
 * generateAndroidModuleBuildGradle, which appends blocks to one StringBuilder in a fixed order:
 * plugins, group and version, the android block, the Java toolchain, feature extensions,
 * dependencies and test report settings. The lock comes from getModuleLock, which asks the
 * project's resolver through reflection and otherwise parses resolved.deps; without a lock,
 * generation fails. Feature plugin exporters are called twice, once inside plugins and once after
 * the java block. A placeholder AndroidManifest.xml may also be written next to the build file.
 */
package com.android.tools.lightbuild.android.gradle

import com.android.tools.lightbuild.android.AndroidConfiguration
import com.android.tools.lightbuild.android.CompileSdkConfiguration
import com.android.tools.lightbuild.android.MinSdkConfiguration
import com.android.tools.lightbuild.android.TargetSdkConfiguration
import com.android.tools.lightbuild.android.TestModuleConfiguration
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.featurePluginExporters
import com.android.tools.lightbuild.internal.api.hasCompose
import com.android.tools.lightbuild.internal.api.plugin.PlatformPluginGradleExporter
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.ksp.KspGradleExporter
import com.android.tools.lightbuild.private_.api.DependencyRef
import com.android.tools.lightbuild.private_.api.GradleExportHelper
import com.android.tools.lightbuild.private_.api.LumeDependencyResolver
import com.android.tools.lightbuild.private_.api.ModuleLock
import com.android.tools.lightbuild.private_.api.YamlParser
import java.io.File

class AndroidPlatformPluginGradleExporter : PlatformPluginGradleExporter {
    /**
     * Matches only a whole value of the form ${NAME} or ${NAME:-default}, with spaces allowed
     * inside the braces. For example, "${STORE_PW:-abc}" gives group 1 = STORE_PW and group 2 =
     * abc. For "${STORE_PW}", group 2 is absent.
     */
    private val envVarRegex = Regex("^\\$\\{\\s*([a-zA-Z0-9_-]+?)(?:\\s*:-\\s*(.*?))?\\s*\\}$")

    override fun export(project: Project, file: File) {
        val newContent = generateAndroidModuleBuildGradle(
            project = project,
            buildFile = file)

        // The file is rewritten only when it is missing or its text differs, so an unchanged
        // script leaves the file untouched.
        if (!file.isFile || file.readText() != newContent) {
            file.writeText(newContent)
        }
    }

    private fun generateAndroidModuleBuildGradle(
        project: Project,
        buildFile: File)
        : String {

        val sb = StringBuilder()
        // The lock is needed both for the serialization check and for the dependencies block, so a
        // project with no resolver lock and no readable resolved.deps aborts the export.
        val moduleLock = project.getModuleLock() ?: throw IllegalStateException("Lockfile resolved.deps is required for project ${project.name}")
        val kotlinVer = project.kotlinVersion
        val hasCompose = project.hasCompose

        // Turns a lock entry into a coordinate by preferring id, then module. Entries with neither
        // return null and are dropped by mapNotNull below.
        fun getDependency(ref: DependencyRef): String? {
            if (ref.id != null) return ref.id
            if (ref.module != null) return ref.module
            return null
        }

        sb.append("plugins {\n")
        // The project type selects exactly one Android plugin. Any type other than application,
        // library or test throws before anything is written.
        if (project.type == "application") {
            sb.append("    id 'com.android.application'\n")
        } else if (project.type == "library") {
            sb.append("    id 'com.android.library'\n")
        } else if (project.type == "test") {
            sb.append("    id 'com.android.test'\n")
        } else {
            throw RuntimeException("Unknown Android project type: ${project.type}")
        }

        if (hasCompose) {
            // The Compose compiler plugin version is pinned to the project's Kotlin version, and
            // the serialization plugin below uses the same version.
            sb.append(getPluginSpec("org.jetbrains.kotlin.plugin.compose", kotlinVer))
        }

        if (project.hasSerialization(moduleLock)) {
            sb.append(getPluginSpec("org.jetbrains.kotlin.plugin.serialization", kotlinVer))
        }

        val featurePluginExporters = project.featurePluginExporters
        // Exporters append their plugin ids here, so these calls must run before the plugins block
        // is closed.
        for (exporter in featurePluginExporters) {
            exporter.maybeAddGradlePlugins(project, sb)
        }

        sb.append("}\n\n")

        // Quotes are stripped so the value can be wrapped in single quotes. For example,
        // "\"com.example\"" becomes com.example.
        val groupStr = project.group.replace("\"", "").replace("'", "").trim()
        if (groupStr.isNotEmpty()) {
            sb.append("group = '$groupStr'\n")
        }
        val versionStr = project.unquotedVersion
        if (versionStr.isNotEmpty()) {
            sb.append("version = '$versionStr'\n\n")
        }

        // The whole android block is emitted only when the extension named android is an
        // AndroidConfiguration. Without it, the script still gets plugins, dependencies and test
        // settings.
        val androidConf = project.extensions.findByName("android") as? AndroidConfiguration
        if (androidConf != null) {
            sb.append("android {\n")

            val compileSdk = androidConf.compileSdk
            val namespace = androidConf.namespace
            val minSdk = androidConf.minSdk
            val targetSdk = androidConf.targetSdk
            val applicationId = androidConf.applicationId
            val versionCode = androidConf.versionCode
            val versionName = androidConf.versionName
            val packaging = androidConf.packaging

            // compileSdk
            if (compileSdk is Int) {
                // An integer compileSdk of 0 counts as unset and produces no line.
                if (compileSdk != 0) {
                    sb.append("    compileSdk $compileSdk\n")
                }
            } else if (compileSdk is CompileSdkConfiguration) {
                // Only the first present form is emitted, in the order release, preview, canary,
                // beta. Empty preview and canary strings are skipped like null.
                val rel = compileSdk.release
                val prev = compileSdk.preview
                val canary = compileSdk.canary
                val beta = compileSdk.beta

                if (rel != null) {
                    sb.append("    compileSdk {\n")
                    sb.append("        version = release(${rel.apiLevel})")
                    // A nested block opens only when a minor level or SDK extension is set. For
                    // example, release 35 with minor 1 gives "version = release(35) {", then
                    // "minorApiLevel = 1", then "}". With neither set, the line just ends.
                    if (rel.minorApiLevel != null || rel.sdkExtension != null) {
                        sb.append(" {\n")
                        if (rel.minorApiLevel != null) sb.append("            minorApiLevel = ${rel.minorApiLevel}\n")
                        if (rel.sdkExtension != null) sb.append("            sdkExtension = ${rel.sdkExtension}\n")
                        sb.append("        }\n")
                    } else {
                        sb.append("\n")
                    }
                    sb.append("    }\n")
                } else if (!prev.isNullOrEmpty()) {
                    sb.append("    compileSdk {\n")
                    sb.append("        version = preview(\"$prev\")\n")
                    sb.append("    }\n")
                } else if (!canary.isNullOrEmpty()) {
                    sb.append("    compileSdk {\n")
                    sb.append("        version = canary(\"$canary\")\n")
                    sb.append("    }\n")
                } else if (beta != null) {
                    sb.append("    compileSdk {\n")
                    sb.append("        version = beta(${beta.apiLevel})")
                    if (beta.minorApiLevel != null || beta.betaVersion != null) {
                        sb.append(" {\n")
                        if (beta.minorApiLevel != null) sb.append("            minorApiLevel = ${beta.minorApiLevel}\n")
                        if (beta.betaVersion != null) sb.append("            betaVersion = ${beta.betaVersion}\n")
                        sb.append("        }\n")
                    } else {
                        sb.append("\n")
                    }
                    sb.append("    }\n")
                }
            }

            if (namespace.isNotEmpty()) {
                sb.append("    namespace '$namespace'\n")
            }

            // Only test modules whose configuration is a TestModuleConfiguration get a target
            // project. The tested target is converted with LumePaths.toGradlePath.
            if (project.type == "test" && androidConf is TestModuleConfiguration) {
                if (androidConf.testedTarget.isNotEmpty()) {
                    sb.append("    targetProjectPath '${LumePaths.toGradlePath(androidConf.testedTarget)}'\n")
                }
            }

            // BuildConfig generation is always turned off, and Compose is switched on only when
            // the project uses it.
            sb.append("    buildFeatures {\n")
            sb.append("        buildConfig = false\n")
            if (hasCompose) {
                sb.append("        compose = true\n")
            }
            sb.append("    }\n")

            // signingConfigs
            val hasSigning = packaging.values.any { it.signing != null }
            if (hasSigning) {
                sb.append("    signingConfigs {\n")
                packaging.forEach { (profileName, profile) ->
                    val signing = profile.signing
                    if (signing != null) {
                        sb.append("        $profileName {\n")
                        if (signing.storeFile != null) {
                            val st = signing.storeFile!!
                            // A store path starting with "~/" becomes a Groovy concatenation with
                            // the user's home. For example, "~/keys/a.jks" becomes
                            // System.getProperty('user.home') + '/keys/a.jks'. Any other path goes
                            // through transformEnv, so it may be an environment lookup or a quoted
                            // literal.
                            val transStoreFile = if (st.startsWith("~/")) {
                                "System.getProperty('user.home') + '" + st.substring(1).escapeGroovy() + "'"
                            } else {
                                transformEnv(st)
                            }
                            sb.append("            storeFile file($transStoreFile)\n")
                        }
                        if (signing.storePassword != null) {
                            sb.append("            storePassword ${transformEnv(signing.storePassword)}\n")
                        }
                        if (signing.keyAlias != null) {
                            sb.append("            keyAlias ${transformEnv(signing.keyAlias)}\n")
                        }
                        if (signing.keyPassword != null) {
                            sb.append("            keyPassword ${transformEnv(signing.keyPassword)}\n")
                        }
                        sb.append("        }\n")
                    }
                }
                sb.append("    }\n")
            }

            sb.append("    defaultConfig {\n")
            // Library modules never get an applicationId, even when one is configured.
            if ((project.type == "application" || project.type == "test") && applicationId.isNotEmpty()) {
                sb.append("        applicationId '$applicationId'\n")
            }
            // minSdk and targetSdk may each be an Int or a configuration object. generateDslForSdk
            // decides which form is written.
            generateDslForSdk(sb, "minSdk", minSdk)
            generateDslForSdk(sb, "targetSdk", targetSdk)
            if (versionCode != 0) {
                sb.append("        versionCode $versionCode\n")
            }
            if (versionName.isNotEmpty()) {
                sb.append("        versionName '$versionName'\n")
            }

            // get instrumentationRunner from testSuites
            val androidSuite = project.testSuites.values.firstOrNull { it.name == "androidTest" }
            // The runner comes from the first test suite named androidTest. With no such suite or
            // no runner, no testInstrumentationRunner line is written.
            val instrumentationRunner = androidSuite?.runner
            if (instrumentationRunner != null) {
                sb.append("        testInstrumentationRunner '$instrumentationRunner'\n")
            }
            sb.append("    }\n")

            // buildTypes is written only for application and test modules.
            if (project.type == "application" || project.type == "test") {
                sb.append("    buildTypes {\n")
                if (packaging.isNotEmpty()) {
                    packaging.forEach { (profileName, profileConf) ->
                        val buildType = if (profileName == "dev") "debug" else profileName
                        // A profile named dev is emitted as Gradle's debug build type. Every other
                        // profile keeps its own name.
                        sb.append("        $buildType {\n")
                        // Only the debug type gets the '.debug' id suffix and '-debug' version
                        // suffix.
                        if (buildType == "debug" && (project.type == "application" || project.type == "test")) {
                            sb.append("            applicationIdSuffix '.debug'\n")
                            sb.append("            versionNameSuffix '-debug'\n")
                        }
                        // debuggable is written explicitly for every profile, whatever its value.
                        sb.append("            debuggable ${profileConf.debuggable}\n")

                        val opt = profileConf.optimization
                        // The optimization block appears only when enabled. keepRules adds
                        // includeDefault plus one ignoreFrom line per listed dependency.
                        if (opt.enable) {
                            sb.append("            optimization {\n")
                            sb.append("                enable = true\n")
                            val keepRules = opt.keepRules
                            if (keepRules != null) {
                                sb.append("                keepRules {\n")
                                sb.append("                    includeDefault = ${keepRules.includeDefault}\n")
                                for (dep in keepRules.ignoreFrom) {
                                    sb.append("                    ignoreFrom '$dep'\n")
                                }
                                sb.append("                }\n")
                            }
                            sb.append("            }\n")
                        }

                        if (profileConf.signing != null) {
                            sb.append("            signingConfig = signingConfigs.$profileName\n")
                        }
                        sb.append("        }\n")
                    }
                } else {
                    // With no packaging profiles, an empty release block is still declared.
                    sb.append("        release {\n")
                    sb.append("        }\n")
                }
                sb.append("    }\n")
            }

            val androidManifest = File(project.projectDir, "src/main/AndroidManifest.xml")
            val hasUserAndroidManifest = androidManifest.exists()

            // This sourceSets block is opened when the module has no manifest of its own or has
            // test suites. With a user manifest and test suites present, it stays empty.
            if (!hasUserAndroidManifest || project.testSuites.isNotEmpty()) {
                val cleanName = LumePaths.toFileSystemPath(project)

                if (!hasUserAndroidManifest) {
                    // A minimal manifest is written next to the build file on every export that
                    // lacks a user manifest, regardless of whether its content changed.
                    val moduleDir = buildFile.parentFile
                    val destManifest = File(moduleDir, "AndroidManifest.xml")
                    destManifest.writeText("""<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android">
</manifest>""")
                }
                sb.append("    sourceSets {\n")
                if (!hasUserAndroidManifest) {
                    sb.append("        main {\n")
                    // The manifest path is relative to the module and points into
                    // .lightbuild/gradle/<cleanName>. It names the file written above only when
                    // the build file lives in that directory.
                    sb.append("            manifest.srcFile '../.lightbuild/gradle/${cleanName}/AndroidManifest.xml'\n")
                    sb.append("        }\n")
                }
                sb.append("    }\n")
            }

            // This second sourceSets block strips source directories. Application modules lose
            // their main java and kotlin directories.
            sb.append("    sourceSets {\n")
            if (project.type == "application") {
                sb.append("        main {\n")
                // app main source set
                sb.append("            java.directories.clear()\n")
                sb.append("            kotlin.directories.clear()\n")
                sb.append("        }\n")
            }

            // debug build type
            sb.append("        debug {\n")
            // Every directory kind of the debug source set is cleared, for all three module types.
            sb.append("            aidl.directories.clear()\n")
            sb.append("            assets.directories.clear()\n")
            sb.append("            baselineProfiles.directories.clear()\n")
            sb.append("            java.directories.clear()\n")
            sb.append("            jniLibs.directories.clear()\n")
            sb.append("            kotlin.directories.clear()\n")
            sb.append("            mlModels.directories.clear()\n")
            sb.append("            renderscript.directories.clear()\n")
            sb.append("            res.directories.clear()\n")
            sb.append("            resources.directories.clear()\n")
            sb.append("            shaders.directories.clear()\n")
            sb.append("        }\n")

            // The release source set is cleared only for application and library modules. Test
            // modules keep their release directories.
            val isNoopRequired = project.type == "application" || project.type == "library"
            if (isNoopRequired) {
            // noop build type
                sb.append("        release {\n")
                // clear `directories` for noop build type
                sb.append("            aidl.directories.clear()\n")
                sb.append("            assets.directories.clear()\n")
                sb.append("            baselineProfiles.directories.clear()\n")
                sb.append("            java.directories.clear()\n")
                sb.append("            jniLibs.directories.clear()\n")
                sb.append("            kotlin.directories.clear()\n")
                sb.append("            mlModels.directories.clear()\n")
                sb.append("            renderscript.directories.clear()\n")
                sb.append("            res.directories.clear()\n")
                sb.append("            resources.directories.clear()\n")
                sb.append("            shaders.directories.clear()\n")
                sb.append("        }\n")
            }
            sb.append("    }\n")

            val jvmTarget = project.jvmTarget
            // Targets up to 8 use the 1_N form. For example, 8 gives VERSION_1_8, while 17 gives
            // VERSION_17.
            val javaVersion = if (jvmTarget <= 8) "1_$jvmTarget" else jvmTarget.toString()
            sb.append("    compileOptions {\n")
            sb.append("        sourceCompatibility JavaVersion.VERSION_$javaVersion\n")
            sb.append("        targetCompatibility JavaVersion.VERSION_$javaVersion\n")
            sb.append("    }\n")

            sb.append("}\n\n")
        }

        // The toolchain is read from the root project's yaml and is written even when the android
        // block is skipped.
        val javaVersion = getJavaVersion(project)
        if (javaVersion != null) {
            sb.append("java {\n")
            sb.append("    toolchain {\n")
            sb.append("        languageVersion = JavaLanguageVersion.of($javaVersion)\n")
            sb.append("    }\n")
            sb.append("}\n\n")
        }

        // This second pass lets exporters add top-level extension blocks after the android and
        // java blocks.
        for (fp in featurePluginExporters) {
            fp.maybeAddGradleExtension(project, sb)
        }

        if (moduleLock.sourceSets.isNotEmpty()) {
            sb.append("dependencies {\n")
            // Scopes listed in KSP_SCOPES are left out here. They are written separately below.
            GradleExportHelper.generateDependencies(
                sb = sb,
                moduleLock = moduleLock,
                isDependencyFilterPredicate = { scopeName -> !KSP_SCOPES.contains(scopeName) }
            )

            // The KSP scopes are handed over as scope-to-coordinate lists, using getDependency to
            // pick id or module.
            KspGradleExporter.addGradleDependencies(
                moduleLock.sourceSets
                    .mapValues { it.value.mapNotNull(::getDependency) }
                    .filterKeys { KSP_SCOPES.contains(it) },
                sb
            )

            sb.append("}\n\n")
        }

        // Every Test task writes JUnit XML under build/test-results. The \${ escape keeps the
        // interpolation in the generated script, so Gradle resolves it at build time.
        sb.append("tasks.withType(Test).configureEach {\n")
        sb.append("    reports.junitXml.required = true\n")
        sb.append("    reports.junitXml.outputLocation = file(\"\${project.projectDir}/build/test-results\")\n")
        sb.append("}\n\n")

        return sb.toString()
    }

    /**
     * Walks up to the root project, then reads build.java.version from project.lightbuild.yaml.
     * Surrounding quotes are stripped, so version: "17" gives 17. A missing file, missing keys or
     * any parse error yields null, and no toolchain block is written.
     */
    private fun getJavaVersion(project: Project): String? {
        var p = project
        while (p.parent != null) p = p.parent!!
        val yamlFile = File(p.projectDir, "project.lightbuild.yaml")
        if (yamlFile.isFile) {
            try {
                val yaml = YamlParser.parseGeneric(yamlFile)
                val build = yaml["build"] as? Map<*, *>
                val java = build?.get("java") as? Map<*, *>
                java?.get("version")?.toString()?.removeSurrounding("\"")?.removeSurrounding("'")?.let { return it }
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * Builds one plugins-block line. The apply flag only adds " apply false", and both calls in
     * this file keep the default.
     */
    private fun getPluginSpec(id: String, defaultVersion: String, apply: Boolean = true): String {
        val applyStr = if (apply) "" else " apply false"
        return "    id '$id' version '$defaultVersion'$applyStr\n"
    }

    /**
     * Declared dependencies are checked first, then the resolved lock. Both checks match any id
     * containing kotlinx-serialization as a substring.
     */
    private fun Project.hasSerialization(moduleLock: ModuleLock? = null): Boolean {
        // Check if serialization is in project dependencies
        if (dependencies.values.flatten().any { it.id.contains("kotlinx-serialization") }) {
            return true
        }

        // When the caller passes a lock, as the generator does, the lock lookup is not repeated.
        val lock = moduleLock ?: getModuleLock()
        return lock?.dependencies?.any { it.id.contains("kotlinx-serialization") } == true
    }

    private fun Project.getModuleLock(): ModuleLock? {
        // Try the project's dependency resolver, looked up via reflection
        try {
            // The resolver is reached by public method name through reflection. If a method is
            // missing, isInit is false or the invocation throws, the code falls back to
            // resolved.deps.
            val isInitMethod = this.javaClass.methods.find { it.name == "isDependencyResolverInitialized" }
            val isInit = isInitMethod?.invoke(this) as? Boolean ?: false
            if (isInit) {
                val getResolverMethod = this.javaClass.methods.find { it.name == "getDependencyResolver" }
                val contextResolver = getResolverMethod?.invoke(this)
                if (contextResolver is LumeDependencyResolver) {
                    val contextLock = contextResolver.moduleLock
                    if (contextLock != null) return contextLock
                }
            }
        } catch (e: Exception) {
            // ignore
        }

        // Fallback to resolved.deps
        val depsFile = File(this.projectDir, "resolved.deps")
        // A resolved.deps that fails to parse gives null, which makes generation throw at the lock
        // check.
        if (depsFile.exists()) {
            return try {
                YamlParser.parseLockfile(depsFile)
            } catch (e: Exception) {
                null
            }
        }

        return null
    }

    private fun String.escapeGroovy(): String {
        // Backslashes are escaped before quotes, so the added escapes are not doubled. For
        // example, a'b\c becomes a\'b\\c.
        return replace("\\", "\\\\").replace("'", "\\'")
    }

    /**
     * Returns a Groovy expression rather than a plain value, and null becomes the literal null.
     * "${STORE_PW:-abc}" gives (System.getenv('STORE_PW') ?: 'abc'). "${STORE_PW}" gives a lookup
     * that throws a GradleException when the variable is unset. "${X:-}" falls back to ''.
     * Anything else becomes a quoted, escaped literal.
     */
    fun transformEnv(v: String?): String {
        if (v == null) return "null"
        val trimmed = v.trim()

        val match = envVarRegex.matchEntire(trimmed)
        if (match != null) {
            val name = match.groupValues[1].trim().escapeGroovy()
            val default = match.groups[2]?.value?.trim()?.escapeGroovy()
            return if (default != null) {
                "(System.getenv('$name') ?: '$default')"
            } else {
                "(System.getenv('$name') ?: { throw new org.gradle.api.GradleException('Missing required environment variable: $name') }())"
            }
        }

        return "'${trimmed.escapeGroovy()}'"
    }

    /**
     * Writes an SDK setting inside defaultConfig. An Int of 0 writes nothing, and configuration
     * objects prefer release over preview. Any other type, including null, writes nothing.
     */
    private fun generateDslForSdk(sb: StringBuilder, name: String, obj: Any?) {
        if (obj is Int) {
            if (obj != 0) {
                sb.append("        $name $obj\n")
            }
        } else if (obj is MinSdkConfiguration) {
            if (obj.release != null) {
                sb.append("        $name {\n")
                val rel = obj.release!!
                sb.append("            version = release(${rel.apiLevel})\n")
                sb.append("        }\n")
            } else if (obj.preview != null) {
                sb.append("        $name {\n")
                sb.append("            version = preview(\"${obj.preview}\")\n")
                sb.append("        }\n")
            }
        } else if (obj is TargetSdkConfiguration) {
            if (obj.release != null) {
                sb.append("        $name {\n")
                val rel = obj.release!!
                sb.append("            version = release(${rel.apiLevel})\n")
                sb.append("        }\n")
            } else if (obj.preview != null) {
                sb.append("        $name {\n")
                sb.append("            version = preview(\"${obj.preview}\")\n")
                sb.append("        }\n")
            }
        }
    }
}
