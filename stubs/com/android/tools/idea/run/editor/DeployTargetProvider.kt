// Stand-in for the host IDE's deploy target providers and their context; not the real IDE classes.
package com.android.tools.idea.run.editor

import com.android.tools.idea.run.DeployTarget
import com.intellij.openapi.project.Project

/** Offers a [DeployTarget]. */
abstract class DeployTargetProvider {
  abstract fun getDeployTarget(project: Project): DeployTarget
}

/** The deploy target providers of a configuration and the one that is selected. */
class DeployTargetContext {
  val deployTargetProviders: MutableList<DeployTargetProvider> = mutableListOf()
  var currentDeployTargetProvider: DeployTargetProvider? = null

  fun getApplicableDeployTargetProviders(androidTests: Boolean): MutableList<DeployTargetProvider> = deployTargetProviders
}
