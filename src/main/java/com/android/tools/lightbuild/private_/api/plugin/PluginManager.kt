/*
 * Finds plugin manifests and turns a module's configuration into a resolved module, then loads the
 * plugin classes that module needs. Manifests come from `plugin.yaml` and `feature.yaml` under
 * `META-INF/lightbuild`, read from classpath resources and from local directories. They are parsed
 * once, on first use, and shared by every later lookup. `resolveModule` picks the single platform
 * plugin for the module's platform and type, gathers feature plugins and builds targets, outputs
 * and source folders. `applyResolvedPlugins` takes that result and instantiates the implementation
 * classes by reflection into a `Project`. `getDependencyExtractors` loads extractor classes the
 * same way, and `resolveModule` uses them to find local module dependencies.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.AppliedFeaturePlugin
import com.android.tools.lightbuild.internal.api.AppliedPlatformPlugin
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.internal.api.plugin.PluginManifest
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata
import com.android.tools.lightbuild.internal.api.plugin.SourceSetType
import com.android.tools.lightbuild.internal.api.plugin.Target
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.ResolvedFeaturePlugin
import com.android.tools.lightbuild.private_.api.ResolvedIntermediate
import com.android.tools.lightbuild.private_.api.ResolvedModule
import com.android.tools.lightbuild.private_.api.ResolvedOutput
import com.android.tools.lightbuild.private_.api.ResolvedPackagingProfile
import com.android.tools.lightbuild.private_.api.ResolvedPlatformPlugin
import com.android.tools.lightbuild.private_.api.ResolvedSourceFolder
import com.android.tools.lightbuild.private_.api.ResolvedSourceSet
import com.android.tools.lightbuild.private_.api.ResolvedTarget
import com.android.tools.lightbuild.private_.api.YamlParser

import java.io.File
import java.nio.file.Path
import java.util.Collections
import java.util.logging.Level
import java.util.logging.Logger

import org.yaml.snakeyaml.error.MarkedYAMLException

/**
 * Manages the discovery and resolution of plugins.
 *
 * @property apiClassLoader The [ClassLoader] used to load plugin implementation classes.
 * @property localResourceDirs A list of local directories to scan for `plugin.yaml` and
 *   `feature.yaml` files.
 * @property reporter The [ProblemReporter] for reporting errors.
 */
class PluginManager(
  private val apiClassLoader: ClassLoader,
  private val localResourceDirs: List<File> = emptyList(),
  private var reporter: ProblemReporter,
) {

  private val logger = Logger.getLogger(PluginManager::class.java.name)

  /**
   * Lookups and resolution after this call report to the new reporter. Manifest loading reads the
   * reporter only on first access to `allManifests`, so loading errors go to whichever reporter is
   * current at that moment.
   */
  fun updateReporter(newReporter: ProblemReporter) {
    this.reporter = newReporter
  }

  /**
   * A lazily-initialized list of all plugin manifests discovered on the classpath and in local
   * resource directories. Duplicate manifests (by plugin ID) are removed, with local ones taking
   * precedence.
   */
  private val allManifests: List<PluginManifest> by lazy { loadAllManifests(reporter) }

  /**
   * Returns null without reporting when either argument is null; reports an error and returns null
   * when zero or several manifests match.
   */
  fun getPlatformPluginFor(
    moduleName: String,
    platform: String?,
    type: String?,
  ): PluginMetadata? {
    if (platform == null || type == null) {
      return null
    }
    // Only manifests that carry a platform plugin section are considered; feature-only manifests
    // map to null and are dropped.
    val allPlatformPluginsMetadata = allManifests.mapNotNull { it.plugin }
    val candidatePlugins =
      allPlatformPluginsMetadata.filter { meta ->
        val pMatch = meta.capabilities.platform == platform
        // Each entry of `types` is a map keyed by type name, so the declared types are the union
        // of all map keys.
        val declaredTypes = meta.capabilities.types.flatMap { it.keys }
        val hasTypesDeclared = declaredTypes.isNotEmpty()
        // A plugin that declares no types matches every type of its platform. For example, a
        // plugin for platform `android` with types `{app}` and `{lib}` matches type `lib` but not
        // `test`, while one with no types matches both.
        val tMatch = !hasTypesDeclared || declaredTypes.contains(type)
        pMatch && tMatch
      }
    if (candidatePlugins.isEmpty()) {
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "Module `$moduleName`: cannot find plugin for platform: `$platform` and type `$type`",
      )
      return null
    }
    // Ambiguity is treated as an error rather than picking one, and the message lists every
    // candidate's id.
    if (candidatePlugins.size > 1) {
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "Module `$moduleName`: there are several plugins handling: `$platform` and type `$type` which is not supported," +
          " you must apply only one of the following plugins : ${candidatePlugins.joinToString { it.id }}",
      )
      return null
    }
    return candidatePlugins.single()
  }

  /**
   * Finds a [FeatureMetadata] manifest by its application-level ID.
   *
   * @param featureId The ID of the feature plugin to find (e.g.,
   *   `com.android.tools.aapt2.feature.manifest-optimizer`).
   * @return The matching [FeatureMetadata] object, or `null` if not found or if multiple plugins
   *   share the same ID.
   */
  fun getFeaturePlugin(
    featureId: String
  ): FeatureMetadata? {
    // Searches only the feature sections of the deduplicated manifests, so ids here are compared
    // after local manifests have replaced classpath ones.
    val allFeaturePluginsManifests = allManifests.mapNotNull { it.feature }
    val featurePlugins =
      allFeaturePluginsManifests.filter { it.id == featureId }

    // On a miss the report lists all available feature ids, or an empty list when no feature
    // manifests were loaded.
    if (featurePlugins.isEmpty()) {
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "Cannot find feature plugin with id : $featureId, these are the available feature plugins : " +
          "${allFeaturePluginsManifests.joinToString { it.id }} ",
      )
      return null
    } else if (featurePlugins.size > 1) {
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "Multiple feature plugins found with the same id : $featureId. Please ensure feature IDs are unique.",
      )
      return null
    }

    return featurePlugins.single()
  }

  /**
   * Resolves the final plugin and target configuration for a single module.
   *
   * @param moduleName The name of the module being resolved.
   * @param modulePath The absolute path to the module's root directory.
   * @param config The module's DSL configuration.
   * @param rawConfig The module's raw YAML configuration.
   */
  fun resolveModule(
    moduleName: String,
    modulePath: Path,
    config: ModuleConfig,
    rawConfig: Map<String, Any?>,
  ): ResolvedModule? {
    // A missing platform stops resolution before any plugin lookup, so no plugin error is reported
    // in that case.
    val platformName = config.platform
    if (platformName == null) {
      reporter.report(
        "InvalidConfiguration",
        Severity.ERROR,
        """
          No plugin platform provided for module $modulePath
        """
          .trimIndent(),
      )
      return null
    }
    // `getPlatformPluginFor` has already reported why it returned null, so this only stops
    // resolution.
    val platformPlugin = getPlatformPluginFor(moduleName, config.platform, config.type) ?: return null
    // Find the resolved feature plugins based on what the module has requested
    // and what the platform plugin requires.
    val explicitFeatures = config.optionalFeatures.mapNotNull { id -> getFeaturePlugin(id) }
    // Features the platform plugin depends on are looked up by id. A missing one is reported by
    // `getFeaturePlugin` and then dropped, so the module still resolves without it.
    val dependentFeatures =
      platformPlugin.dependencies.mapNotNull { dep ->
        getFeaturePlugin(dep.id)
      }
    // `distinctBy` keeps the first occurrence. Explicitly requested features therefore come first
    // and keep their position when the platform also depends on them.
    val resolvedFeatures =
      (explicitFeatures + dependentFeatures).distinctBy { it.id }
    val resolvedTargets = mutableListOf<ResolvedTarget>()
    // The safe name is used in every generated output path and fallback artifact name, while the
    // plain module name prefixes the resolved target names.
    val safeModuleName = LumePaths.getSafeArtifactName(moduleName)
    try {
      // Get the implementation for the requested type
      val capabilityType =
        platformPlugin.capabilities.types.firstOrNull { it.containsKey(config.type) }?.get(config.type)
      // A missing type implementation is reported, but resolution continues with no targets, so
      // the module is still returned.
      if (capabilityType == null) {
        reporter.report(
          "PluginError",
          Severity.ERROR,
          "Module $moduleName: cannot find implementation for plugin type ${config.type}",
        )
      } else {
        // Each target definition produces one or more resolved targets, depending on its outputs
        // and packaging profiles.
        for ((targetName, targetDef) in capabilityType.targets) {
          // Resolve source sets for the target from the capability definition
          val applicableSourceSets =
            targetDef.sourceSets.map { (baseName, sourceSetDef) ->
              val sourceSetType = platformPlugin.sourceSetTypes.firstOrNull { it.name == sourceSetDef.type }
                ?: SourceSetType(targetName, emptyList())
              // When the source set's type is not declared by the platform plugin, the fallback
              // type is named after the target and has no folders, so only feature plugins can add
              // folders to it.
              val folders: MutableList<ResolvedSourceFolder> = mutableListOf()
              folders.addAll(
                sourceSetType.folders.map {
                  ResolvedSourceFolder(
                    it,
                    ResolvedPlatformPlugin(platformPlugin.id),
                  )
                }
              )

              // Feature folders are keyed by `platform.sourceSetType`. For platform `android` and
              // type `main`, a feature listing `android.main` in `addToPlatformSourceSet` appends
              // its folders to this list in place.
              maybeAddFeaturePluginsSourceFolders(
                resolvedFeatures,
                mapOf("$platformName.${sourceSetType.name}" to folders),
              )

              // The source set directory is always `<modulePath>/src/<baseName>`, whatever the
              // source set type is.
              ResolvedSourceSet(
                platform = platformName,
                name = baseName,
                location = "$modulePath/src/$baseName",
                folders = folders,
                config = sourceSetType,
              )
            }

          // Outputs are computed once per target and shared by every resolved target produced from
          // it.
          val outputs = getOutputs(targetDef, safeModuleName)
          // A target with no outputs, or a test target with no packaging profiles, gives exactly
          // one resolved target. On the `android` platform, `test` and `androidTest` are renamed
          // to `hostTest` and `deviceTest`.
          if (targetDef.outputs.isEmpty() || (targetDef.packaging.isEmpty() && targetDef.isTest)) {
            // Targets without outputs, and test targets without packaging profiles,
            // resolve to a single target named after the target itself.
            val resolvedName =
              if (platformName == "android" && targetName == "test") {
                "$moduleName:hostTest"
              } else if (platformName == "android" && targetName == "androidTest") {
                "$moduleName:deviceTest"
              } else {
                "$moduleName:$targetName"
              }
            // No output file or intermediates are set here, even for a test target that declares
            // outputs.
            resolvedTargets.add(
              ResolvedTarget(
                name = resolvedName,
                simpleName = targetName,
                config = targetDef,
                absoluteOutputFile = null,
                applicableSourceSets = applicableSourceSets,
                outputs = outputs,
                intermediates = emptyList(),
              )
            )
          } else if (targetDef.packaging.isEmpty()) {
            // Without packaging profiles, each output becomes its own resolved target, resolved
            // with an empty profile name.
            for ((outputName, output) in targetDef.outputs) {
              // An output's own location overrides the target-level location.
              val outputLocation = output.outputLocation ?: targetDef.outputLocation
              val outputFilePathStr =
                if (outputLocation.isNotEmpty()) {
                  LumePaths.getOutputFilePath(
                    outputLocation = outputLocation,
                    outputName = outputName,
                    profileName = "",
                    safeModuleName = safeModuleName,
                    extension = output.extensionName,
                  )
                } else {
                  // An empty location means the output has no file on disk, so the target's
                  // `absoluteOutputFile` stays null.
                  null
                }
              // Relative paths from `LumePaths` are resolved against the module directory.
              val outputFilePath = outputFilePathStr?.let { modulePath.resolve(it) }
              // When there is no file, the name falls back to the safe module name plus the
              // extension, or the output name when no extension is set. For module `app`, output
              // `apk` and no extension, this gives `app.apk` and target name `app:app.apk`.
              val artifactFileName =
                outputFilePath?.fileName?.toString() ?: "$safeModuleName.${output.extensionName ?: outputName}"
              val resolvedName = "$moduleName:$artifactFileName"
              // Every intermediate location is expanded with the same output name and extension as
              // the output it belongs to.
              val intermediates =
                targetDef.intermediates.map { (intermediateName, intermediateDef) ->
                  ResolvedIntermediate(
                    name = intermediateName,
                    paths =
                      intermediateDef.locations.map { loc ->
                        modulePath.resolve(
                          LumePaths.getOutputFilePath(
                            outputLocation = loc,
                            outputName = outputName,
                            profileName = "",
                            safeModuleName = safeModuleName,
                            extension = output.extensionName,
                          )
                        )
                      },
                  )
                }
              resolvedTargets.add(
                ResolvedTarget(
                  name = resolvedName,
                  simpleName = targetName,
                  config = targetDef,
                  absoluteOutputFile = outputFilePath,
                  applicableSourceSets = applicableSourceSets,
                  outputs = outputs,
                  intermediates = intermediates,
                )
              )
            }
          } else {
            // With packaging profiles, one resolved target is made for each output and profile
            // pair. Two outputs and three profiles give six targets, each named after its own
            // generated file name.
            for ((outputName, output) in targetDef.outputs) {
              for ((profileName, _) in targetDef.packaging) {
                val outputFilePathStr =
                  LumePaths.getOutputFilePath(
                    outputLocation = output.outputLocation ?: targetDef.outputLocation,
                    outputName = outputName,
                    profileName = profileName,
                    safeModuleName = safeModuleName,
                    extension = output.extensionName,
                  )
                // Unlike the branch without profiles, this one does not check for an empty
                // location, so a file path is always produced.
                val outputFilePath = modulePath.resolve(outputFilePathStr)
                val artifactFileName = outputFilePath.fileName.toString()
                val resolvedName = "$moduleName:$artifactFileName"
                // Intermediates here include the profile name, so each profile gets its own
                // intermediate paths.
                val intermediates =
                  targetDef.intermediates.map { (intermediateName, intermediateDef) ->
                    ResolvedIntermediate(
                      name = intermediateName,
                      paths =
                        intermediateDef.locations.map { loc ->
                          modulePath.resolve(
                            LumePaths.getOutputFilePath(
                              outputLocation = loc,
                              outputName = outputName,
                              profileName = profileName,
                              safeModuleName = safeModuleName,
                              extension = output.extensionName,
                            )
                          )
                        },
                    )
                  }
                resolvedTargets.add(
                  ResolvedTarget(
                    name = resolvedName,
                    simpleName = targetName,
                    config = targetDef,
                    absoluteOutputFile = outputFilePath,
                    applicableSourceSets = applicableSourceSets,
                    outputs = outputs,
                    intermediates = intermediates,
                  )
                )
              }
            }
          }
        }
      }
    } catch (e: Exception) {
      // Any exception while building targets is reported against the platform plugin. Targets
      // added before the failure are kept, and the module is still returned.
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "Error resolving targets for plugin ${platformPlugin.id}: ${e.message}",
        e,
      )
    }
    // Extractors come from every capability type of the platform plugin and from all resolved
    // features, not only the module's own type.
    val extractors = getDependencyExtractors(platformPlugin, resolvedFeatures, reporter)
    // Only ids that `LumePaths` recognizes as module references are kept, normalized and
    // deduplicated, so external dependencies are excluded.
    val localModuleDependencies =
      YamlParser.extractAllDependencies(rawConfig, extractors)
        .values
        .asSequence()
        .flatten()
        .map { it.id }
        .filter { LumePaths.isModuleReference(it) }
        .map { LumePaths.normalizeModuleName(it) }
        .distinct()
        .toList()

    // Problems reported above do not stop this result. Only a missing platform or plugin makes
    // `resolveModule` return null.
    return ResolvedModule(
      name = moduleName,
      modulePath = modulePath,
      config = config,
      rawConfig = rawConfig,
      platformPlugin = platformPlugin,
      resolvedFeatures = resolvedFeatures,
      resolvedTargets = resolvedTargets,
      localModuleDependencies = localModuleDependencies,
      dependencyExtractors = extractors,
    )
  }

  /**
   * The `moduleName` argument is used directly in generated paths, and `resolveModule` passes the
   * safe artifact name here.
   */
  private fun getOutputs(target: Target, moduleName: String): List<ResolvedOutput> {
    val outputs = mutableListOf<ResolvedOutput>()
    // Without profiles there is one output per declared output with no packaging profile. A
    // missing description becomes "no description provided", and a missing extension becomes the
    // output name.
    if (target.packaging.isEmpty()) {
      for ((outputName, output) in target.outputs) {
        val outputLocation = output.outputLocation ?: target.outputLocation
        val outputFilePath =
          LumePaths.getOutputFilePath(
            outputLocation = outputLocation,
            outputName = outputName,
            profileName = "",
            safeModuleName = moduleName,
            extension = output.extensionName,
          )
        outputs.add(
          ResolvedOutput(
            name = outputName,
            description = output.description ?: "no description provided",
            extensionName = output.extensionName ?: outputName,
            packagingProfile = null,
            outputLocation = outputFilePath,
          )
        )
      }
    } else {
      // With profiles, profiles form the outer loop and outputs the inner one. Results are ordered
      // by profile, unlike the resolved targets, which are ordered by output.
      for ((profileName, packagingProfile) in target.packaging) {
        for ((outputName, output) in target.outputs) {
          val outputLocation = output.outputLocation ?: target.outputLocation
          val outputFilePath =
            LumePaths.getOutputFilePath(
              outputLocation = outputLocation,
              outputName = outputName,
              profileName = profileName,
              safeModuleName = moduleName,
              extension = output.extensionName,
            )
          outputs.add(
            ResolvedOutput(
              name = outputName,
              description = output.description ?: "no description provided",
              extensionName = output.extensionName ?: outputName,
              packagingProfile = ResolvedPackagingProfile(profileName, packagingProfile),
              outputLocation = outputFilePath,
            )
          )
        }
      }
    }
    return outputs
  }

  private fun maybeAddFeaturePluginsSourceFolders(
    featurePlugins: List<FeatureMetadata>,
    appliedSourceSets: Map<String, MutableList<ResolvedSourceFolder>>,
  ) {
    // Only each feature's `default` capability type can contribute source folders.
    for (featurePlugin in featurePlugins) {
      val type = featurePlugin.capabilities.types["default"]
      val featurePluginSources = type?.sources
      if (featurePluginSources != null) {
        val sourceSetName = featurePluginSources.sourceSetName
        // Features that declare no source set name are skipped silently.
        if (sourceSetName != null) {
          val featurePluginSourceSetType =
            featurePlugin.sourceSetTypes.firstOrNull { it.name == sourceSetName }
          // A named but undeclared source set type is reported, and that feature adds nothing.
          if (featurePluginSourceSetType == null) {
            reporter.report(
              "PluginError",
              Severity.ERROR,
              """
              Plugin ${featurePlugin.id} is declaring using source set type $sourceSetName in its
              capabilities, yet there is no such source set type defined.
              Available source set types are : ${featurePlugin.sourceSetTypes.joinToString { it.name }}
            """
                .trimIndent(),
            )
          } else {
            val featurePluginSourcesSetFolders = featurePluginSourceSetType.folders
            for (platformSourceSetName in featurePluginSources.addToPlatformSourceSet) {
              // Source set names that are not keys of `appliedSourceSets` are ignored. Since
              // `resolveModule` passes a single key, folders land only in the matching platform
              // source set.
              appliedSourceSets[platformSourceSetName]?. addAll(
                featurePluginSourcesSetFolders.map {
                  ResolvedSourceFolder(
                    config = it,
                    originatingPlugin = ResolvedFeaturePlugin(featurePlugin.id),
                  )
                }
              )
            }
          }
        }
      }
    }
  }

  /**
   * Expects a module produced by `resolveModule`. The platform plugin is applied first, then each
   * resolved feature in order.
   */
  fun applyResolvedPlugins(resolvedModule: ResolvedModule, target: Project) {
    val type = resolvedModule.config.type
    // Uses the same first-matching-map lookup as `resolveModule`, so both pick the same capability
    // type.
    val capabilityType = resolvedModule.platformPlugin.capabilities.types.firstOrNull { it.containsKey(type) }?.get(type)
    if (capabilityType != null) {
      val typeSpecificImpl = capabilityType.implementationClass
      logger.log(
        Level.FINE,
        "applying plugin : type=$type, pluginMetadata.id=${resolvedModule.platformPlugin.id}, implClassName=${typeSpecificImpl}",
      )
      try {
        // The class is loaded through `apiClassLoader` and needs a no-argument constructor. A
        // class that is not a `Plugin` fails the cast, which is caught and reported as a warning.
        val pluginClass = apiClassLoader.loadClass(typeSpecificImpl)
        // The plugin is recorded only when `appliedPlugins` is a `MutableList` at runtime;
        // otherwise nothing is added and nothing is reported.
        val plugin = pluginClass.getDeclaredConstructor().newInstance() as Plugin
        (target.appliedPlugins as? MutableList)?.add(
          AppliedPlatformPlugin(
            plugin = plugin,
            pluginType = capabilityType,
            metadata = resolvedModule.platformPlugin,
          )
        )
      } catch (e: Exception) {
        reporter.report(
          "PluginError",
          Severity.WARNING,
          "Failed to apply plugin ${resolvedModule.platformPlugin.id}: ${e.message}",
          e,
        )
        e.printStackTrace()
      }
    } else {
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "cannot find implementation for plugin type $type",
      )
      // Without a platform implementation, no feature plugins are applied either.
      return
    }
    for (matched in resolvedModule.resolvedFeatures) {
      // A feature must declare a `default` type to be applied; otherwise it is reported and
      // skipped while the other features continue.
      val type = matched.capabilities.types["default"]
      if (type == null) {
        reporter.report(
          "PluginError",
          Severity.ERROR,
          "Feature plugin ${matched.id} does not declare a default type",
        )
        continue
      }
      val typeSpecificImpl = type.implementationClass
      logger.log(
        Level.FINE,
        "applying feature plugin : id=${matched.id}, implClassName=${typeSpecificImpl}",
      )
      try {
        val pluginClass = apiClassLoader.loadClass(typeSpecificImpl)
        // Feature plugins are wrapped with a capability type built from the implementation class
        // name and an empty target map.
        val plugin = pluginClass.getDeclaredConstructor().newInstance() as Plugin
        (target.appliedPlugins as? MutableList)?.add(
          AppliedFeaturePlugin(
            plugin,
            CapabilityType(typeSpecificImpl, emptyMap()),
            matched,
          )
        )
      } catch (e: Exception) {
        reporter.report(
          "PluginError",
          Severity.WARNING,
          "Failed to apply feature plugin ${matched.id}: ${e.message}",
          e,
        )
        e.printStackTrace()
      }
    }
  }

  /**
   * Both file names are read into one list before deduplication, with all `plugin.yaml` entries
   * first.
   */
  private fun loadAllManifests(reporter: ProblemReporter): List<PluginManifest> {
    val discoveredPlugins = mutableListOf<PluginManifest>()
    loadAllManifests(reporter, "plugin.yaml", discoveredPlugins)
    loadAllManifests(reporter, "feature.yaml", discoveredPlugins)
    // `associateBy` keeps the last manifest for each id. Within each file-name pass, local files
    // are read after classpath resources, so a local manifest replaces a classpath one with the
    // same id. Manifests with neither section share a null key and collapse to one.
    return discoveredPlugins.associateBy { it.plugin?.id ?: it.feature?.id }.values.toList()
  }

  /**
   * Appends to `discoveredPlugins` rather than returning, so the two passes add to the same list.
   */
  private fun loadAllManifests(
    reporter: ProblemReporter,
    metadataFileName: String,
    discoveredPlugins: MutableList<PluginManifest>,
  ) {
    try {
      // `getResources` returns every matching resource visible to the class loader, one per
      // classpath entry that contains the file.
      val resources = apiClassLoader.getResources("META-INF/lightbuild/$metadataFileName")
      for (url in Collections.list(resources)) {
        logger.log(Level.FINE, "Discovered plugin yaml at $url")
        // Each resource is parsed on its own, so one bad manifest is reported without stopping the
        // others.
        try {
          parseAndAddManifest(url.readText(), url.toString(), discoveredPlugins)
        } catch (e: Exception) {
          reporter.report(
            "PluginError",
            Severity.ERROR,
            "Failed to parse plugin metadata from $url: ${e.message}",
            e,
          )
        }
      }
    } catch (e: Exception) {
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "Failed to scan for plugins: ${e.message}",
        e,
      )
    }

    // Only files directly inside `<dir>/META-INF/lightbuild` with exactly this name are read.
    // Missing directories are skipped, and a null listing adds nothing.
    for (dir in localResourceDirs) {
      val metaDir = File(dir, "META-INF/lightbuild")
      if (metaDir.exists() && metaDir.isDirectory) {
        metaDir.listFiles { _, name -> name == metadataFileName }?.forEach { file ->
          logger.log(Level.FINE, "Discovered local plugin yaml at ${file.absolutePath}")
          try {
            parseAndAddManifest(file.readText(), file.absolutePath, discoveredPlugins)
          } catch (e: MarkedYAMLException) {
            // YAML errors carry a mark, so the report points at the file position; the mark is
            // converted from 0-based to 1-based.
            reporter.report(
              "PluginError",
              Severity.ERROR,
              "Failed to parse plugin metadata from ${file.absolutePath}: ${e.message}",
              e,
              ProblemLocation(
                file = file,
                startLine = e.problemMark.line + 1, // SnakeYAML is 0-indexed
                startColumn = e.problemMark.column + 1,
              ),
            )
          }
          catch (e: Exception) {
            // Other failures, such as read or decoding errors, are reported against the file
            // without a position.
            reporter.report(
              "PluginError",
              Severity.ERROR,
              "Failed to parse plugin metadata from ${file.absolutePath}: ${e.message}",
              e,
              ProblemLocation(file = file),
            )
          }
        }
      }
    }
    logger.log(Level.FINE, "Loaded ${discoveredPlugins.size} unique plugin manifests")
  }

  /**
   * Decoding exceptions propagate to the callers above, which report them with the source
   * location.
   */
  private fun parseAndAddManifest(
    text: String,
    urlOrPath: String,
    results: MutableList<PluginManifest>,
  ) {
    // `strictYaml` is the parser configuration that `YamlParser` exposes, and the result decodes
    // into the `PluginManifest` type.
    val manifest = YamlParser.strictYaml.decodeFromString(PluginManifest.serializer(), text)
    results.add(manifest)
  }

  /**
   * The `reporter` parameter shadows the field, so problems go to the reporter the caller passes.
   * With no platform plugin and no features, the result is empty.
   */
  fun getDependencyExtractors(platformPlugin: PluginMetadata? = null, resolvedPlugins: List<FeatureMetadata> = emptyList(), reporter: ProblemReporter): List<DependencyExtractor> {
    val types = platformPlugin?.capabilities?.types

    val platformExtractors =
      if (platformPlugin != null && types != null) {
        // Each extractor class is paired with the id of the plugin that declares it, so a load
        // failure names that plugin.
        types.flatMap { it.values }.mapNotNull { capabilityType ->
          capabilityType.dependencyExtractorClass?.let { platformPlugin.id to it }
        }
      } else emptyList()

    val featureExtractors =
      resolvedPlugins.flatMap { plugin ->
        plugin.capabilities.types.values.mapNotNull { capabilityType ->
          capabilityType.dependencyExtractorClass?.let {
            plugin.id to it
          }
        }
      }

    // Duplicates are removed by class name, keeping the first pair, so a class declared by both
    // the platform and a feature is loaded once and attributed to the platform.
    return (platformExtractors + featureExtractors)
      .distinctBy { it.second }
      .mapNotNull { (pluginId, className) ->
        try {
          // Needs a no-argument constructor. A loaded class that is not a `DependencyExtractor`
          // becomes null and is dropped without a report, while exceptions are reported and also
          // dropped.
          apiClassLoader.loadClass(className).getDeclaredConstructor().newInstance()
            as? DependencyExtractor
        } catch (e: Exception) {
          reporter.report(
            "PluginError",
            Severity.ERROR,
            "Plugin $pluginId has capability with class name $className. $e",
          )
          null
        }
      }
  }
}
