/*
 * Android library plugin that maps every target to the assembleRelease task.
 */
package com.android.tools.lightbuild.android.gradle

class LibraryAndroidPlugin : BaseAndroidPlugin("Android Library Plugin") {
  override fun getGradleTaskNameForTarget(targetName: String): String {
    return "assembleRelease"
  }
}
