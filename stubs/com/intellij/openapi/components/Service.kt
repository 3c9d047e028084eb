// Stand-in for the host IDE's service API; not the real IntelliJ platform components package.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

/** Marks a light service; the stand-in project creates any service on first request. */
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
  enum class Level { PROJECT }
}

inline fun <reified T : Any> Project.service(): T =
  getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)

fun serviceNotFoundError(project: Project, serviceClass: Class<*>): RuntimeException =
  IllegalStateException("Cannot find service ${serviceClass.name} in $project")
