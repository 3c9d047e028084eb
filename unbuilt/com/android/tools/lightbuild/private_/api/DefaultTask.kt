/*
 * Base task that holds a write-once name, input and output holders and a mutable set of dependency
 * names. It routes printing and progress through an optional execution context. With no context
 * set, printing falls back to standard out or standard error, and progress updates are dropped.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.Task
import com.android.tools.lightbuild.internal.api.TaskExecutionContext

@Suppress("BlockingMethodInNonBlockingContext")
public open class DefaultTask : Task {

  private lateinit var _name: String

  /**
   * Reading this before initName throws, because the lateinit backing field is still unset.
   */
  override val name: String
    get() = _name

  // The name can be assigned only once.
  public fun initName(name: String) {
    // A second call throws, even if it passes the same name.
    if (::_name.isInitialized) {
      throw IllegalStateException("Name already set")
    }
    _name = name
  }

  override val inputs: DefaultTaskInputs = DefaultTaskInputs()

  override val outputs: DefaultTaskOutputs = DefaultTaskOutputs()

  override val dependsOn: MutableSet<String> = mutableSetOf()

  @Deprecated(
    "Internal use only",
    level = DeprecationLevel.WARNING
  )
  public var executionContext: TaskExecutionContext? = null

  @Suppress("DEPRECATION")
  protected fun println(message: Any?) {
    val text = message?.toString() ?: "null"
    // A null message is printed as the text null.
    executionContext?.println(text) ?: kotlin.io.println(text)
  }

  protected fun println() {
    executionContext?.println("") ?: kotlin.io.println()
  }

  protected fun printerrln(message: Any?) {
    val text = message?.toString() ?: "null"
    executionContext?.printerrln(text) ?: System.err.println(text)
  }

  protected fun printerrln() {
    executionContext?.printerrln("") ?: System.err.println()
  }

  protected fun onProgress(percentage: Int?, status: String? = null) {
    executionContext?.onProgress(percentage, status)
  }
}
