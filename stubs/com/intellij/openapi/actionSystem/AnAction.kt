// Stand-in for the host IDE's actions and data context; not the real IntelliJ platform action system.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction(val templateText: String) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val project: Project?, val dataContext: DataContext = DataContext.EMPTY_CONTEXT)

fun interface DataContext {
  fun getData(dataId: String): Any?

  companion object {
    @JvmField
    val EMPTY_CONTEXT = DataContext { null }
  }
}
