// Stand-in for the host IDE's SDK table; not the real IntelliJ platform ProjectJdkTable.
package com.intellij.openapi.projectRoots

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CopyOnWriteArrayList

/** A JDK or another SDK, by name and type, at [homePath]. */
data class Sdk(val name: String, val sdkType: String, val homePath: String?)

/** The SDKs that the IDE knows. */
class ProjectJdkTable {
  private val jdks = CopyOnWriteArrayList<Sdk>()

  val allJdks: Array<Sdk> get() = jdks.toTypedArray()

  fun findJdk(name: String): Sdk? = jdks.firstOrNull { it.name == name }

  fun addJdk(sdk: Sdk) {
    jdks += sdk
  }

  fun removeJdk(sdk: Sdk) {
    jdks -= sdk
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProjectJdkTable = ApplicationManager.getApplication().getService(ProjectJdkTable::class.java)
  }
}
