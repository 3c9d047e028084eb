package com.android.tools.lightbuild.private_.api

import com.github.ajalt.mordant.terminal.Terminal

/** Adds shutdown hook that shows the cursor again on exit. */
public fun Terminal.addCursorResetShutdownHook(plain: Boolean = false) {
  // Skipped for plain or non-interactive output, where the escape sequence would be stray text.
  if (!plain && info.outputInteractive) {
    Runtime.getRuntime()
      .addShutdownHook(
        Thread {
          // ANSI sequence to show the cursor, flushed so it is written before the JVM exits.
          print("\u001b[?25h")
          System.out.flush()
        }
      )
  }
}
