package com.android.tools.lightbuild.private_.api

/** Receives the messages of a lockfile update; both have empty default bodies. */
public interface HydrateListener {
  public fun onNewMessage(message: String) {}

  public fun onNewErrorMessage(message: String) {}
}
