package com.android.tools.lightbuild.android

/**
 * Mutable minSdk setting as release or preview, both starting as null.
 */
public class MinSdkConfig : MinSdkConfiguration {
    override var release: ReleaseConfig? = null
    override var preview: String? = null
}
