package com.android.tools.lightbuild.android

/**
 * Mutable keep-rule settings: default rules included, nothing ignored unless set.
 */
public class KeepRules : KeepRulesConfiguration {
    override var includeDefault: Boolean = true
    override var ignoreFrom: Set<String> = emptySet()
}
