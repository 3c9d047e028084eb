/*
 * Checks that calling runAfterOCWorkspaceIsInitialized on a fresh project removes exactly the OC
 * initial-tables activity from the runAfterOCWorkspaceIsLoaded extension point and queues one
 * dumb-mode task on that project.
 */
package com.android.tools.ndk

import com.android.tools.ndk.example.runAfterOCWorkspaceIsInitialized
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.cidr.lang.symbols.symtable.building.OCInitialTablesBuildingActivity
import kotlin.test.Test
import kotlin.test.assertEquals

class HotfixForOCInitialTablesBuildingActivityTest {
  @Test
  fun `unregisters only the OC initial-tables activity and queues one dumb-mode task`() {
    val project = Project("/tmp/hotfix-test")
    val point = application.extensionArea.getExtensionPoint<Any>("cidr.projectModel.runAfterOCWorkspaceIsLoaded")
    val before = point.extensionList.map { it.javaClass.name }

    runAfterOCWorkspaceIsInitialized(project)

    // The hotfix comes from plugin.xml, which the host loads once.
    val hotfix = HotfixForOCInitialTablesBuildingActivity::class.java.name
    // The expected full list is the entries present before, the two activities the test expects
    // the call to add, and the hotfix only if plugin.xml had not already put it in before.
    val registered = before + listOf(OCInitialTablesBuildingActivity::class.java.name, "com.android.tools.ndk.example.OtherWorkspaceActivity") +
      listOf(hotfix).filter { it !in before }
    val left = point.extensionList.map { it.javaClass.name }
    // Subtracting a set drops every copy of a name. The size check below makes sure only one entry
    // went, so 5 registered names must leave 4.
    assertEquals(listOf(OCInitialTablesBuildingActivity::class.java.name), registered - left.toSet())
    assertEquals(registered.size - 1, left.size)
    assertEquals(1, DumbService.getInstance(project).queuedTasks.size)
  }
}
