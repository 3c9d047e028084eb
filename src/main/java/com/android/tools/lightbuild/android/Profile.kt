package com.android.tools.lightbuild.android

/**
 * Mutable packaging profile: not debuggable, default optimization, and no signing or output until
 * set.
 */
public class Profile : PackagingConfiguration {
    override var debuggable: Boolean = false
    override var optimization: Optimization = Optimization()
    override var signing: SigningConfig? = null
    override var output: String? = null
}
