package com.android.tools.lightbuild.android

class TestModuleExtension : AndroidExtension(), TestModuleConfiguration {
  override var testedTarget: String = ""

  /**
   * Retrieves raw data from the [config] map and maps it to the internal configuration properties.
   */
  override fun configure(config: Map<String, Any?>) {
    super.configure(config)

    // A missing or null key leaves testedTarget empty rather than null; other values are
    // stringified.
    this.testedTarget = config["testedTarget"]?.toString().orEmpty()
  }
}
