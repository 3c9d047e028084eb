// Stand-in for the C/C++ language host's OCInitialTablesBuildingActivity; not the real host class.
package com.jetbrains.cidr.lang.symbols.symtable.building

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.RunAfterOCWorkspaceIsInitialized

/** The host's activity that builds the initial OC symbol tables; the stand-in has no tables to build. */
class OCInitialTablesBuildingActivity : RunAfterOCWorkspaceIsInitialized {
  override fun runActivity(project: Project) {}
}
