// Stand-in for the host IDE's devices, deploy targets and DeviceFutures; not the real IDE classes.
package com.android.tools.idea.run

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/** A device that runs can go to. */
data class AndroidDevice(val serial: String, val name: String)

/** The devices of one launch, each ready at once. */
class DeviceFutures(val devices: List<AndroidDevice>) {
  fun get(): List<ListenableFuture<AndroidDevice>> = devices.map { Futures.immediateFuture(it) }

  companion object {
    @JvmField
    val KEY = Key.create<DeviceFutures>("DeviceFutures")
  }
}

/** Where a run goes. */
fun interface DeployTarget {
  fun launchDevices(project: Project): DeviceFutures
}
