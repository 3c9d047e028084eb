package com.android.tools.lightbuild.android

/**
 * Read-only packaging profile: debuggable flag, optimization, optional signing, and optional
 * output value.
 */
public interface PackagingConfiguration {
    public val debuggable: Boolean
    public val optimization: OptimizationConfiguration
    public val signing: SigningConfiguration?
    public val output: String?
}
