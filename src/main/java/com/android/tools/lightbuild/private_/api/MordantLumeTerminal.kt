/*
 * Adapts a Mordant terminal to LumeTerminal, passing printing and interactivity queries straight
 * through to the wrapped terminal.
 */
package com.android.tools.lightbuild.private_.api

import com.github.ajalt.mordant.terminal.Terminal

/** A [LumeTerminal] backed by a Mordant [Terminal]. */
public class MordantLumeTerminal(override val rawTerminal: Terminal) : LumeTerminal {

  override fun println(message: Any?) {
    rawTerminal.println(message)
  }

  /**
   * Getters read the wrapped terminal on each access, not once at construction.
   */
  override val info: LumeTerminalInfo =
    object : LumeTerminalInfo {
      override val outputInteractive: Boolean
        get() = rawTerminal.info.outputInteractive

      override val interactive: Boolean
        get() = rawTerminal.info.interactive
    }
}
