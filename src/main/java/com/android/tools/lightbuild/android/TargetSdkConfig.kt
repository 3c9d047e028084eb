package com.android.tools.lightbuild.android

/**
 * Configuration for the target SDK version.
 */
class TargetSdkConfig : TargetSdkConfiguration {
  /**
   * Narrower type than the interface declares, so assignments need a ReleaseConfig.
   */
  override var release: ReleaseConfig? = null
  override var preview: String? = null
}
