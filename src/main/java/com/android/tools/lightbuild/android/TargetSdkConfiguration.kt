package com.android.tools.lightbuild.android

/**
 * Configuration for the Android SDK target versions.
 *
 * @property release The release version configuration.
 * @property preview The preview version (e.g. "VanillaIceCream").
 */
interface TargetSdkConfiguration {
  /**
   * Either may be null; this interface requires neither.
   */
  val release: ReleaseConfiguration?
  val preview: String?
}
