// Stand-in for the host IDE's ExecutionEnvironment and ProgramRunner; not the real IntelliJ platform classes.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

/** One run of [runProfile] with [executor], holding data handed between its parts. */
class ExecutionEnvironment(
  val executor: Executor,
  val project: Project,
  val runProfile: RunProfile,
  val dataContext: DataContext?,
) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()
  private val copyableUserData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) = put(userData, key, value)

  fun <T> putCopyableUserData(key: Key<T>, value: T?) = put(copyableUserData, key, value)

  @Suppress("UNCHECKED_CAST")
  fun <T> getCopyableUserData(key: Key<T>): T? = copyableUserData[key] as T?

  private fun put(map: MutableMap<Key<*>, Any>, key: Key<*>, value: Any?) {
    if (value == null) map.remove(key) else map[key] = value
  }
}

/** Starts run profiles; the project uses it only as a type. */
interface ProgramRunner<Settings>
