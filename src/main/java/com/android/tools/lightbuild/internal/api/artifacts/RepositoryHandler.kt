/*
 * Declares repository calls: Maven Central and Google take no arguments, any other Maven
 * repository is given by URL.
 */
package com.android.tools.lightbuild.internal.api.artifacts

interface RepositoryHandler {
  fun mavenCentral()
  fun google()
  fun maven(url: String)
}
