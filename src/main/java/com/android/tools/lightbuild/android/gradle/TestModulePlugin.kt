/*
 * Android test module plugin that maps every target to the assemble task.
 */
package com.android.tools.lightbuild.android.gradle

import com.android.tools.lightbuild.android.TestModuleExtension

class TestModulePlugin : BaseAndroidPlugin("Android Test Module Plugin") {
  override fun getGradleTaskNameForTarget(targetName: String): String {
    return "assemble"
  }

  /**
   * Base apply then builds TestModuleExtension, which also reads testedTarget.
   */
  override fun getExtensionClass() = TestModuleExtension::class.java
}
