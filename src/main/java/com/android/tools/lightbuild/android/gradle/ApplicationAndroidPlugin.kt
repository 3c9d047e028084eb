package com.android.tools.lightbuild.android.gradle

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType

class ApplicationAndroidPlugin : BaseAndroidPlugin("Android Application Plugin") {

  /**
   * Returns the standard aggregate Gradle task name for the given target.
   */
  override fun getGradleTaskNameForTarget(targetName: String): String {
    // Any name other than "apk", including unknown ones, maps to bundle.
    return if (targetName == "apk") "assemble" else "bundle"
  }

  override fun apply(project: Project, metadata: CapabilityType) {
    // A target counts as a test target if flagged as such or if it uses a reserved test name.
    val invalidTargets = metadata.targets.filter {
      it.value.isTest || it.key == "test" || it.key == "androidTest" || it.key == "hostTest" || it.key == "deviceTest"
    }
    // Checked before super.apply, so no base setup runs for a rejected module.
    if (invalidTargets.isNotEmpty()) {
      throw IllegalArgumentException(
        "Application module '${project.name}' (${project.targetPath}) cannot define test targets (${invalidTargets.keys.joinToString()})." +
        " In Lightbuild, application modules are assembly-only and cannot contain source code or test suites."
      )
    }

    super.apply(project, metadata)
  }
}
