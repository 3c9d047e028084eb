package com.android.tools.lightbuild.android

/**
 * Read-only keep-rule settings: include-default flag and set of names to ignore.
 */
public interface KeepRulesConfiguration {
    public val includeDefault: Boolean
    public val ignoreFrom: Set<String>
}
