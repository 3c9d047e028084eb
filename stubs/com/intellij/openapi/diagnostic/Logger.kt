// Stand-in for the host IDE's Logger; not the real IntelliJ platform Logger. It prints each line.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun info(message: String) = print("INFO", message)

  fun warn(message: String) = print("WARN", message)

  fun error(message: String, t: Throwable) = print("ERROR", "$message: $t")

  private fun print(level: String, message: String) = println("$level [$category] $message")

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
  }
}
