/*
 * Abstract base holding a plugin id; the feature and platform plugin classes extend it.
 */
package com.android.tools.lightbuild.private_.api

public abstract class ResolvedPlugin(public val id: String)
