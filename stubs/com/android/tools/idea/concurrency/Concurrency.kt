// Stand-in for the host IDE's concurrency helpers; not the real IDE functions.
package com.android.tools.idea.concurrency

import com.intellij.openapi.application.ApplicationManager

fun executeOnPooledThread(action: () -> Unit) {
  ApplicationManager.getApplication().executeOnPooledThread(action)
}
