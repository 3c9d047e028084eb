package com.android.tools.lightbuild.private_.api

import java.io.File

/**
 * The folder that resolved artifacts are copied to, in the Maven layout. The system property
 * `lightbuild.cache.dir` sets it; otherwise it is `~/.lightbuild/cache`.
 */
public object LumeCache {
  public fun getCacheDir(): File =
    System.getProperty("lightbuild.cache.dir")?.let { File(it) }
      ?: File(System.getProperty("user.home"), ".lightbuild/cache")
}
