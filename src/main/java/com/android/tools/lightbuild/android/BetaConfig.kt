/*
 * Mutable beta SDK settings; apiLevel defaults to 0, the optional parts to null.
 */
package com.android.tools.lightbuild.android

public class BetaConfig : BetaConfiguration {
    override var apiLevel: Int = 0
    override var minorApiLevel: Int? = null
    override var betaVersion: Int? = null
}
