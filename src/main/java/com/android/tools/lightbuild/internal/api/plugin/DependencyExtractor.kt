package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.RawDependency

/**
 * Interface for implementations that provide their own dependency extraction logic.
 */
interface DependencyExtractor {
  data class ExtractedDependencies(
    /**
     * Dependencies for each source set. Keys are source set names.
     */
    val dependencies: Map<String, List<RawDependency>>,
    val mapSourceSetToTestedSourceSet: Map<String, String>,
  )

  /**
   * rawMap values are untyped and may be null, so implementations must check each value's type
   * themselves.
   */
  fun extractDependencies(rawMap: Map<String, Any?>): ExtractedDependencies
}
