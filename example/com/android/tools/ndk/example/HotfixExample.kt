package com.android.tools.ndk.example

import com.android.tools.ndk.HotfixForOCInitialTablesBuildingActivity
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.extensions.ExtensionPoint
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.cidr.lang.symbols.symtable.building.OCInitialTablesBuildingActivity
import com.jetbrains.cidr.lang.workspace.RunAfterOCWorkspaceIsInitialized
import kotlinx.coroutines.runBlocking

const val RUN_AFTER_OC_WORKSPACE_IS_LOADED = "cidr.projectModel.runAfterOCWorkspaceIsLoaded"

/** Another activity that the host runs after the OC workspace is loaded. */
class OtherWorkspaceActivity : RunAfterOCWorkspaceIsInitialized {
  override fun runActivity(project: Project) {}
}

/**
 * Plays the host: registers three extensions on the extension point (the hotfix through the
 * plug-in's plugin.xml), then, once the project's OC workspace is initialised, runs the hotfix
 * activity. Returns the extension point.
 */
fun runAfterOCWorkspaceIsInitialized(project: Project): ExtensionPoint<RunAfterOCWorkspaceIsInitialized> {
  val point = application.extensionArea.getExtensionPoint<RunAfterOCWorkspaceIsInitialized>(RUN_AFTER_OC_WORKSPACE_IS_LOADED)
  point.registerExtension(OCInitialTablesBuildingActivity())
  PluginLoader.loadPlugins()
  point.registerExtension(OtherWorkspaceActivity())
  val hotfix = point.extensionList.filterIsInstance<HotfixForOCInitialTablesBuildingActivity>().single()
  println("Registered on $RUN_AFTER_OC_WORKSPACE_IS_LOADED:")
  point.extensionList.forEach { println("  ${it.javaClass.name}") }
  runBlocking { hotfix.runActivitySuspend(project) }
  return point
}

fun main() {
  val project = Project(System.getProperty("user.dir"))
  val point = runAfterOCWorkspaceIsInitialized(project)
  println("Queued dumb-mode tasks:")
  DumbService.getInstance(project).queuedTasks.forEach { println("  ${it.javaClass.name}") }
  println("Extensions left:")
  point.extensionList.forEach { println("  ${it.javaClass.name}") }
}
