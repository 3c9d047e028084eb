package com.android.tools.lightbuild.android

/**
 * Read-only minSdk, given either as a release level or a preview string.
 */
public interface MinSdkConfiguration {
    public val release: ReleaseConfiguration?
    public val preview: String?
}
