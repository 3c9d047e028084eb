package com.android.tools.lightbuild.android

/**
 * Read-only optimization switch together with the keep rules it applies.
 */
public interface OptimizationConfiguration {
    public val enable: Boolean
    public val keepRules: KeepRulesConfiguration
}
