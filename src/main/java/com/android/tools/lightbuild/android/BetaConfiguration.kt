package com.android.tools.lightbuild.android

/**
 * Read-only beta SDK level: required apiLevel, optional minor level and beta number.
 */
public interface BetaConfiguration {
    public val apiLevel: Int
    public val minorApiLevel: Int?
    public val betaVersion: Int?
}
