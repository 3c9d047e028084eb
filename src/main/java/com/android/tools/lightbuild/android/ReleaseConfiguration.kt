package com.android.tools.lightbuild.android

/**
 * Configuration for the `release` block inside `targetSdk`.
 *
 * @property minorApiLevel The specific minor Android API level (e.g., 1 for Android 15).
 * @property apiLevel The stable Android API level (e.g., 35).
 * @property sdkExtension The SDK extension version, if applicable.
 */
interface ReleaseConfiguration {
  /**
   * Optional; null means no minor level was given for this release.
   */
  val minorApiLevel: Int?
  val apiLevel: Int
  val sdkExtension: Int?
}
