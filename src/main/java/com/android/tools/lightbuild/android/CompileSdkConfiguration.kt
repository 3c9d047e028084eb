package com.android.tools.lightbuild.android

/**
 * Read-only compileSdk options as release, preview, canary or beta, all nullable.
 */
public interface CompileSdkConfiguration {
    public val release: ReleaseConfiguration?
    public val preview: String?
    public val canary: String?
    public val beta: BetaConfiguration?
}
