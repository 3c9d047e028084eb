// Stand-in for the host IDE's StudioFlags; not the real IDE flags.
package com.android.tools.idea.flags

/** A flag with a default value that can be overridden. */
class Flag<T>(private val defaultValue: T) {
  @Volatile
  private var overridden: T? = null

  fun get(): T = overridden ?: defaultValue

  fun override(value: T) {
    overridden = value
  }

  fun clearOverride() {
    overridden = null
  }
}

object StudioFlags {
  @JvmField
  val LIGHTBUILD_ENABLE = Flag(false)
}
