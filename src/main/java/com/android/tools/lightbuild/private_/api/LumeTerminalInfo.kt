package com.android.tools.lightbuild.private_.api

/** What the terminal supports: [interactive] input and output, or only [outputInteractive] output. */
public interface LumeTerminalInfo {
  public val outputInteractive: Boolean
  public val interactive: Boolean
}
