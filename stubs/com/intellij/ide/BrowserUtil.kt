// Stand-in for the host IDE's BrowserUtil; not the real IntelliJ platform class. It opens no browser.
package com.intellij.ide

import java.util.concurrent.CopyOnWriteArrayList

object BrowserUtil {
  /** Every address asked to be opened, in order. */
  val browsed: MutableList<String> = CopyOnWriteArrayList()

  @JvmStatic
  fun browse(url: String) {
    browsed += url
  }
}
