/*
 * Platform-plugin variant of ResolvedPlugin that adds nothing beyond the inherited id.
 */
package com.android.tools.lightbuild.private_.api

public class ResolvedPlatformPlugin(id: String) : ResolvedPlugin(id)
