package com.android.tools.lightbuild.internal.api.util

/**
 * Module names and references are workspace-relative paths with `/` separators, such as
 * `libs/core`. A dependency id is a module reference when it has no `:` (Maven coordinates do);
 * `testFixtures(libs/core)` refers to the same module.
 */
object LumePaths {
  private val testFixtures = Regex("""^testFixtures\((.*)\)$""")

  /** The module name with every character outside `[A-Za-z0-9._-]` turned into `-`. */
  fun getSafeArtifactName(moduleName: String): String =
    normalizeModuleName(moduleName).replace(Regex("[^A-Za-z0-9._-]"), "-")

  /** Fills the placeholders of a location template; a missing extension is the output name. */
  fun getOutputFilePath(
    outputLocation: String,
    outputName: String,
    profileName: String,
    safeModuleName: String,
    extension: String?,
  ): String =
    outputLocation
      .replace("{module}", safeModuleName)
      .replace("{output}", outputName)
      .replace("{profile}", profileName)
      .replace("{extension}", extension ?: outputName)

  fun isModuleReference(id: String): Boolean = extractModuleReference(id) != null

  /** The module path a dependency id refers to, or null for a Maven coordinate. */
  fun extractModuleReference(id: String): String? {
    val inner = testFixtures.find(id.trim())?.groupValues?.get(1) ?: id.trim()
    return inner.takeIf { it.isNotEmpty() && ':' !in it }
  }

  /** `./libs\core/` and `testFixtures(libs/core)` both give `libs/core`. */
  fun normalizeModuleName(name: String): String =
    (extractModuleReference(name) ?: name.trim()).replace('\\', '/').removePrefix("./").trim('/')

  /** The module's directory relative to the workspace root. */
  fun toFileSystemPath(name: String): String = normalizeModuleName(name)
}
