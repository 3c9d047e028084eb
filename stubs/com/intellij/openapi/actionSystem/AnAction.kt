// Stand-in for the host IDE's actions and data context; not the real IntelliJ platform action system.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction(val templateText: String) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val project: Project?)

interface DataContext {
  companion object {
    @JvmField
    val EMPTY_CONTEXT = object : DataContext {}
  }
}
