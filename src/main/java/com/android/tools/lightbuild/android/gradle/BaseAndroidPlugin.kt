package com.android.tools.lightbuild.android.gradle

import com.android.tools.lightbuild.android.AndroidDslNames
import com.android.tools.lightbuild.android.AndroidExtension
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Plugin

/**
 * KSP dependency scopes for main, test and androidTest sources.
 */
val KSP_SCOPES = setOf("ksp", "kspTest", "kspAndroidTest")

/**
 * Base of the Android platform plugins: applying one registers the `android` extension,
 * configured from the module's `android` block.
 */
abstract class BaseAndroidPlugin(val name: String) : Plugin {

  /** The Gradle task that builds [targetName]. */
  abstract fun getGradleTaskNameForTarget(targetName: String): String

  open fun getExtensionClass(): Class<out AndroidExtension> = AndroidExtension::class.java

  override fun apply(project: Project, metadata: CapabilityType) {
    val extension = getExtensionClass().getDeclaredConstructor().newInstance()
    @Suppress("UNCHECKED_CAST")
    extension.configure(project.rawConfig[AndroidDslNames.ANDROID] as? Map<String, Any?> ?: emptyMap())
    project.extensions[AndroidDslNames.ANDROID] = extension
  }
}
