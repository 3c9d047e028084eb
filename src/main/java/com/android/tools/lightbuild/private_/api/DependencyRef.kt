package com.android.tools.lightbuild.private_.api

/** Contains a reference to a dependency. */
public data class DependencyRef(
  /** The ID of the reference. */
  val id: String? = null,
  /** The id of the module containing the reference. */
  val module: String? = null,
  /** The compile flag of the dependency */
  val compileFlag: LockCompileFlag = LockCompileFlag.PRIVATE,
  /** The runtime flag of the dependency */
  val runtimeFlag: LockRuntimeFlag = LockRuntimeFlag.PUBLIC
) {

  /** Indicates whether compile dependency is exported */
  val exported: Boolean
    get() = compileFlag == LockCompileFlag.PUBLIC

  /** Indicates that compile dependency is enabled */
  val compile: Boolean
    get() = compileFlag != LockCompileFlag.OFF

  /** Indicates whether runtime dependency is exported */
  val runtime: Boolean
    get() = runtimeFlag == LockRuntimeFlag.PUBLIC
}
