// Stand-in for the host IDE's user-data Key; not the real IntelliJ platform class.
package com.intellij.openapi.util

class Key<T>(val name: String) {
  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}
