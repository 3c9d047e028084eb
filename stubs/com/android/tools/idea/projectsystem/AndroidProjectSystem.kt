// Stand-in for the host IDE's project system API (project system, provider, tokens); not the real IDE classes.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** The build system side of a project, as the IDE sees it. */
interface AndroidProjectSystem {
  fun getSyncManager(): ProjectSystemSyncManager
}

/** Offers a project system for the projects it applies to; the host asks each registered one in turn. */
interface AndroidProjectSystemProvider {
  fun isApplicable(project: Project): Boolean

  fun projectSystemFactory(project: Project): AndroidProjectSystem

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<AndroidProjectSystemProvider>("com.android.tools.idea.projectsystem.provider")
  }
}

/** A piece of a feature that one project system implements. */
interface Token {
  fun isApplicable(projectSystem: AndroidProjectSystem): Boolean
}

interface BuildApkActionToken<P : AndroidProjectSystem> : Token {
  fun isAppModulePresent(project: Project): Boolean

  fun buildApk(project: Project)

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<BuildApkActionToken<*>>("com.android.tools.idea.projectsystem.buildApkActionToken")
  }
}

interface BuildBundleActionToken<P : AndroidProjectSystem> : Token {
  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<BuildBundleActionToken<*>>("com.android.tools.idea.projectsystem.buildBundleActionToken")
  }
}
