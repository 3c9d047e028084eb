package com.android.tools.lightbuild.android

/**
 * Mutable optimization settings, off by default, with fresh default keep rules.
 */
public class Optimization : OptimizationConfiguration {
    override var enable: Boolean = false
    override var keepRules: KeepRules = KeepRules()
}
