package com.android.tools.lightbuild.android

/**
 * Concrete implementation of the [SigningConfiguration] interface.
 * Acts as the data holder for signing configurations.
 */
class SigningConfig : SigningConfiguration {
  /**
   * All four start null, and this class checks none of them.
   */
  override var storeFile: String? = null
  override var storePassword: String? = null
  override var keyAlias: String? = null
  override var keyPassword: String? = null
}
