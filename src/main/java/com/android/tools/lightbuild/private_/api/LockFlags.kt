package com.android.tools.lightbuild.private_.api

/** Compile visibility of a locked dependency: private, exported to dependents, or not on the compile path. */
enum class LockCompileFlag { PRIVATE, PUBLIC, OFF }

/** Whether a locked dependency is on the runtime path. */
enum class LockRuntimeFlag { PUBLIC, OFF }
