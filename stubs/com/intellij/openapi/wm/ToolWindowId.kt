// Stand-in for the host IDE's ToolWindowId; not the real IntelliJ platform constants.
package com.intellij.openapi.wm

object ToolWindowId {
  const val RUN = "Run"
  const val DEBUG = "Debug"
}
