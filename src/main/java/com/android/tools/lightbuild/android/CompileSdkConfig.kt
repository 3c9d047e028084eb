package com.android.tools.lightbuild.android

/**
 * Mutable compileSdk choice, release, preview, canary or beta, each starting as null.
 */
public class CompileSdkConfig : CompileSdkConfiguration {
    override var release: ReleaseConfig? = null
    override var preview: String? = null
    override var canary: String? = null
    override var beta: BetaConfig? = null
}
