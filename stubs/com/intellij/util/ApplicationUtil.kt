// Stand-in for the host IDE's `application` accessor; not the real IntelliJ platform util.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application
  get() = ApplicationManager.getApplication()
