package com.android.tools.lightbuild.android

/**
 * Configuration for signing an Android application.
 *
 * This interface defines the standard properties required to sign an APK or AAB
 * for release distribution.
 *
 * @property storeFile The path to the keystore file (e.g., `.jks` or `.keystore`).
 * @property storePassword The password used to protect access to the keystore.
 * @property keyAlias The name (alias) of the key entry within the keystore that will be used for signing.
 * @property keyPassword The password used to protect the specific key.
 */
interface SigningConfiguration {
  /**
   * Every property is nullable, so callers must handle any of them being absent before attempting
   * to sign.
   */
  val storeFile: String?
  val storePassword: String?
  val keyAlias: String?
  val keyPassword: String?
}
