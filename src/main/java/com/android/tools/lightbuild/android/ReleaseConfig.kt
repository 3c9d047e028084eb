package com.android.tools.lightbuild.android

/**
 * Mutable release SDK level; apiLevel defaults to 0, minor and extension to null.
 */
public class ReleaseConfig : ReleaseConfiguration {
    override var apiLevel: Int = 0
    override var minorApiLevel: Int? = null
    override var sdkExtension: Int? = null
}
