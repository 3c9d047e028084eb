package com.android.tools.lightbuild.private_.api

/** Interface to access the terminal capabilities such as output. */
public interface LumeTerminal {
  /** Prints the message to the terminal of the build. */
  public fun println(message: Any? = "")

  /** Terminal information such as attributes of interactive and others. */
  public val info: LumeTerminalInfo

  /** Raw access to terminal implementation. */
  public val rawTerminal: Any
}
