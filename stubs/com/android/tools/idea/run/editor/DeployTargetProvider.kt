// Stand-in for the host IDE's deploy target providers and their context; not the real IDE classes.
package com.android.tools.idea.run.editor

import com.android.tools.idea.run.DeployTarget
import com.intellij.openapi.project.Project

/** Offers a [DeployTarget], for test configurations only when [supportsTests]. */
abstract class DeployTargetProvider(val id: String, val supportsTests: Boolean = true) {
  abstract fun getDeployTarget(project: Project): DeployTarget

  override fun toString() = id
}

/** The deploy target providers of a configuration and the one that is selected. */
class DeployTargetContext {
  val deployTargetProviders: MutableList<DeployTargetProvider> = mutableListOf()
  var currentDeployTargetProvider: DeployTargetProvider? = null

  fun getApplicableDeployTargetProviders(androidTests: Boolean): MutableList<DeployTargetProvider> =
    deployTargetProviders.filter { !androidTests || it.supportsTests }.toMutableList()
}
