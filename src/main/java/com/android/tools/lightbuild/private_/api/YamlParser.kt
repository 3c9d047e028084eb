package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.modules.SerializersModule
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.Constructor
import org.yaml.snakeyaml.nodes.NodeId
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Representer
import org.yaml.snakeyaml.resolver.Resolver
import java.io.File

object YamlParser {

  /**
   * YAML through kotlinx.serialization: SnakeYAML reads the text (its syntax errors are thrown as
   * MarkedYAMLException, with the line), then the tree is decoded strictly, so unknown keys fail.
   */
  val strictYaml: StringFormat = YamlFormat(Json { isLenient = true })

  /**
   * SnakeYAML with YAML 1.2 booleans: only true and false are booleans, so DSL values such as `off`
   * stay text.
   */
  private fun yaml(): Yaml = DumperOptions().let { options ->
    Yaml(Constructor(LoaderOptions()), Representer(options), options, object : Resolver() {
      override fun resolve(kind: NodeId, value: String?, implicit: Boolean): Tag = super.resolve(kind, value, implicit)
        .let { if (it == Tag.BOOL && value?.lowercase() != "true" && value?.lowercase() != "false") Tag.STR else it }
    })
  }

  /** Only decodes: nothing encodes with it. */
  private class YamlFormat(private val json: Json) : StringFormat {
    override val serializersModule: SerializersModule get() = json.serializersModule

    override fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, string: String): T =
      json.decodeFromJsonElement(deserializer, toJson(yaml().load<Any?>(string)))

    override fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String =
      throw UnsupportedOperationException("strictYaml only decodes")
  }

  /** A loaded YAML value (map, list, boolean, number, null or text) as a JSON tree. */
  internal fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
    is List<*> -> JsonArray(value.map { toJson(it) })
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
  }

  /**
   * Runs every extractor over the module's raw config and merges their per-source-set lists; the
   * keys are source set names.
   */
  fun extractAllDependencies(
    rawConfig: Map<String, Any?>,
    extractors: List<DependencyExtractor>,
  ): Map<String, List<RawDependency>> {
    val result = linkedMapOf<String, MutableList<RawDependency>>()
    for (extractor in extractors) {
      extractor.extractDependencies(rawConfig).dependencies.forEach { (sourceSet, deps) ->
        result.getOrPut(sourceSet) { mutableListOf() }.addAll(deps)
      }
    }
    return result
  }

  /** Reads `project.lightbuild.yaml`: the typed config and the raw map. YAML syntax errors are thrown. */
  fun parseProject(file: File, reporter: ProblemReporter): Pair<ProjectConfig, Map<String, Any?>> {
    val raw = loadMap(file) ?: emptyMap<String, Any?>().also {
      reporter.report("InvalidConfiguration", Severity.ERROR, "${file.path} is not a YAML mapping", location = ProblemLocation(file))
    }
    val defaults = ProjectConfig()
    val config = ProjectConfig(
      modules = (raw["modules"] as? List<*>)?.map { it.toString() } ?: defaults.modules,
      project = ProjectSection((raw["project"] as? Map<*, *>)?.get("name")?.toString() ?: ""),
      repositories = (raw["repositories"] as? List<*>)?.map { it.toString() } ?: defaults.repositories,
    )
    return config to raw
  }

  /**
   * Reads a module's `lightbuild.yaml`. Null, after a report, when it is no mapping or names no
   * platform and type. YAML syntax errors are thrown.
   */
  fun parseModule(file: File, reporter: ProblemReporter): Pair<ModuleConfig, Map<String, Any?>>? {
    val raw = loadMap(file)
    val platform = raw?.get("platform") as? String
    val type = raw?.get("type") as? String
    if (raw == null || platform == null || type == null) {
      reporter.report("InvalidConfiguration", Severity.ERROR,
        "${file.path} must be a mapping with a platform and a type", location = ProblemLocation(file))
      return null
    }
    val features = (raw["optionalFeatures"] as? List<*>)?.map { it.toString() } ?: emptyList()
    return ModuleConfig(platform, type, features) to raw
  }

  /** Reads a module's `resolved.deps`. Malformed content is thrown. */
  fun parseLockfile(file: File): ModuleLock {
    val raw = loadMap(file) ?: throw IllegalArgumentException("${file.path} is not a YAML mapping")
    fun Map<*, *>.str(key: String) = get(key)?.toString()
    val dependencies = (raw["dependencies"] as? List<*>).orEmpty().map { item ->
      val def = item as Map<*, *>
      DependencyDef(
        id = def.str("id") ?: throw IllegalArgumentException("${file.path}: a dependency has no id"),
        requestedVersion = def.str("requestedVersion"),
        resolvedVersion = def.str("resolvedVersion"),
        transitiveDependencies = (def["transitiveDependencies"] as? List<*>).orEmpty().map { it.toString() },
        artifacts = (def["artifacts"] as? List<*>).orEmpty().map { a ->
          (a as Map<*, *>).let { DependencyArtifact(it.str("url"), it.str("sha256"), it.str("cachePath"), it.str("extracted")) }
        },
      )
    }
    val sourceSets = (raw["sourceSets"] as? Map<*, *>).orEmpty().entries.associate { (name, refs) ->
      name.toString() to (refs as? List<*>).orEmpty().map { item ->
        val ref = item as Map<*, *>
        DependencyRef(
          id = ref.str("id"),
          module = ref.str("module"),
          compileFlag = LockCompileFlag.valueOf((ref.str("compile") ?: "private").uppercase()),
          runtimeFlag = LockRuntimeFlag.valueOf((ref.str("runtime") ?: "public").uppercase()),
        )
      }
    }
    return ModuleLock(dependencies, sourceSets)
  }

  private fun loadMap(file: File): Map<String, Any?>? =
    (yaml().load<Any?>(file.readText()) as? Map<*, *>)?.mapKeys { it.key.toString() }
}
