/*
 * Turns the raw `android` map of a module's config into typed settings. configure reads each known
 * key and stores the result in the overriding properties. SDK keys accept a number or a nested
 * map, and packaging entries become Profile objects. Dependency and KSP lists become module and
 * Maven dependency configs, for the module itself and for each named test suite. The private
 * helpers parse leniently: scalars are read through toString, and values of the wrong type are
 * skipped rather than reported.
 */
package com.android.tools.lightbuild.android

import com.android.tools.lightbuild.internal.api.dsl.DependenciesConfig
import com.android.tools.lightbuild.internal.api.dsl.KspDependenciesConfig
import com.android.tools.lightbuild.internal.api.dsl.MavenDependency
import com.android.tools.lightbuild.internal.api.dsl.ModuleDependency
import com.android.tools.lightbuild.internal.api.dsl.TestSuiteConfig
import com.android.tools.lightbuild.private_.api.impl.dsl.LumeTestSuiteConfig
import com.android.tools.lightbuild.private_.api.impl.dsl.DependenciesConfig as DependenciesConfigImpl
import com.android.tools.lightbuild.private_.api.impl.dsl.KspDependenciesConfig as KspDependenciesConfigImpl

/**
 * The `android` extension of a module. An SDK level is an Int, or a `{version: {release: ...}}`
 * block that becomes the matching *SdkConfig.
 */
open class AndroidExtension : AndroidConfiguration {
  /**
   * Each SDK level starts at 0 and ends up as an Int, a matching *SdkConfig, or the raw value when
   * it is neither.
   */
  override var compileSdk: Any = 0
  override var minSdk: Any = 0
  override var targetSdk: Any = 0
  override var namespace: String = ""
  override var applicationId: String = ""
  override var versionCode: Int = 0
  override var versionName: String = ""
  override var packaging: Map<String, PackagingConfiguration> = emptyMap()
  override var dependencies: DependenciesConfig? = null
  override var kspDependencies: KspDependenciesConfig? = null
  override var tests: List<TestSuiteConfig> = emptyList()

  /** Reads the module's `android` block; missing keys keep their defaults. */
  open fun configure(config: Map<String, Any?>) {
    // Tries the map form first, then an integer, and otherwise keeps the value as given. So 35 and
    // "35" both give 35, while {version: {release: {apiLevel: 35}}} gives a CompileSdkConfig whose
    // release apiLevel is 35.
    config["compileSdk"]?.let { value ->
      compileSdk = version(value)?.let {
        CompileSdkConfig().apply {
          release = release(it["release"])
          preview = it["preview"]?.toString()
          canary = it["canary"]?.toString()
          // beta is read only when it is a map. A missing or non-numeric apiLevel becomes 0, while
          // minorApiLevel and betaVersion stay null.
          beta = (it["beta"] as? Map<*, *>)?.let { b ->
            BetaConfig().apply {
              apiLevel = int(b["apiLevel"]) ?: 0
              minorApiLevel = int(b["minorApiLevel"])
              betaVersion = int(b["betaVersion"])
            }
          }
        }
      } ?: int(value) ?: value
    }
    // minSdk takes the same three forms as compileSdk, but its config carries only release and
    // preview.
    config["minSdk"]?.let { value ->
      minSdk = version(value)?.let { MinSdkConfig().apply { release = release(it["release"]); preview = it["preview"]?.toString() } }
        ?: int(value) ?: value
    }
    // Same parsing as minSdk.
    config["targetSdk"]?.let { value ->
      targetSdk = version(value)?.let { TargetSdkConfig().apply { release = release(it["release"]); preview = it["preview"]?.toString() } }
        ?: int(value) ?: value
    }
    config["namespace"]?.let { namespace = it.toString() }
    config["applicationId"]?.let { applicationId = it.toString() }
    // A versionCode that is not a whole number becomes 0 rather than keeping its previous value.
    config["versionCode"]?.let { versionCode = int(it) ?: 0 }
    config["versionName"]?.let { versionName = it.toString() }
    (config["packaging"] as? Map<*, *>)?.let { profiles ->
      packaging = profiles.entries.associate { (name, value) -> name.toString() to profile(value as? Map<*, *> ?: emptyMap<Any, Any>()) }
    }
    // Unlike the keys above, dependencies and kspDependencies are assigned on every call, so a
    // config without them sets them back to null.
    dependencies = (config[AndroidDslNames.DEPENDENCIES] as? Map<*, *>)?.let { dependenciesConfig(it) }
    kspDependencies = (config[AndroidDslNames.KSP_PROCESSOR_TAG] as? Map<*, *>)?.let {
      // KSP processors are split into module and Maven ids in the same way as dependencies.
      KspDependenciesConfigImpl(ids(it, AndroidDslNames.MODULE).map(::ModuleDependency), ids(it, AndroidDslNames.MAVEN).map(::MavenDependency))
    }
    (config[AndroidDslNames.TESTS] as? Map<*, *>)?.let { suites ->
      tests = suites.entries.map { (name, value) ->
        val suite = value as? Map<*, *> ?: emptyMap<Any, Any>()
        // Each suite is named by its map key. A suite whose value is not a map is kept, but with
        // no dependencies and no processors.
        LumeTestSuiteConfig(
          name = name.toString(),
          dependencies = (suite[AndroidDslNames.DEPENDENCIES] as? Map<*, *>)?.let { dependenciesConfig(it) },
          kspProcessors = (suite[AndroidDslNames.KSP_PROCESSOR_TAG] as? Map<*, *>)?.let {
            KspDependenciesConfigImpl(ids(it, AndroidDslNames.MODULE).map(::ModuleDependency), ids(it, AndroidDslNames.MAVEN).map(::MavenDependency))
          },
        )
      }
    }
  }

  /**
   * Accepts numbers and numeric strings alike through toString; anything else, null included,
   * gives null.
   */
  private fun int(value: Any?): Int? = value?.toString()?.toIntOrNull()

  /**
   * Unwraps an optional version level: {version: {...}} gives the inner map, any other map is used
   * as it is, and a non-map gives null.
   */
  private fun version(value: Any?): Map<*, *>? = (value as? Map<*, *>)?.let { it["version"] as? Map<*, *> ?: it }

  /**
   * A release block without a usable apiLevel gets 0, and minorApiLevel and sdkExtension stay null
   * when absent.
   */
  private fun release(value: Any?): ReleaseConfig? = (value as? Map<*, *>)?.let {
    ReleaseConfig().apply {
      apiLevel = int(it["apiLevel"]) ?: 0
      minorApiLevel = int(it["minorApiLevel"])
      sdkExtension = int(it["sdkExtension"])
    }
  }

  /**
   * Only keys of the expected type are applied; anything else leaves the Profile's defaults in
   * place.
   */
  private fun profile(value: Map<*, *>) = Profile().apply {
    (value["debuggable"] as? Boolean)?.let { debuggable = it }
    value["output"]?.let { output = it.toString() }
    (value["optimization"] as? Map<*, *>)?.let { opt ->
      (opt["enable"] as? Boolean)?.let { optimization.enable = it }
      (opt["keepRules"] as? Map<*, *>)?.let { rules ->
        (rules["includeDefault"] as? Boolean)?.let { optimization.keepRules.includeDefault = it }
        (rules["ignoreFrom"] as? List<*>)?.let { optimization.keepRules.ignoreFrom = it.map(Any?::toString).toSet() }
      }
    }
    (value["signing"] as? Map<*, *>)?.let { s ->
      signing = SigningConfig().apply {
        // Each signing field is read through toString and stays null when its key is absent.
        storeFile = s["storeFile"]?.toString()
        storePassword = s["storePassword"]?.toString()
        keyAlias = s["keyAlias"]?.toString()
        keyPassword = s["keyPassword"]?.toString()
      }
    }
  }

  /**
   * Dependencies and KSP blocks share this module/Maven split, through ids.
   */
  private fun dependenciesConfig(node: Map<*, *>) =
    DependenciesConfigImpl(ids(node, AndroidDslNames.MODULE).map(::ModuleDependency), ids(node, AndroidDslNames.MAVEN).map(::MavenDependency))

  /** The ids of a dependency list: a plain string, or the key of a `{id: {options}}` entry. */
  private fun ids(node: Map<*, *>, key: String): List<String> =
    (node[key] as? List<*>).orEmpty().mapNotNull { item ->
      when (item) {
        is String -> item
        is Map<*, *> -> item.keys.firstOrNull()?.toString()
        else -> null
      }
    }
}
