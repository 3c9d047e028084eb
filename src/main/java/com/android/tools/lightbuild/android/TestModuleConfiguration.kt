package com.android.tools.lightbuild.android

/**
 * Configuration for an Android Test Module.
 */
interface TestModuleConfiguration : AndroidConfiguration {
  /**
   * The path of the application or library to instrument.
   */
  val testedTarget: String
}
