package com.android.tools.idea.projectsystem.lightbuild.sync

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.JdkInfo
import org.melrator.ide.api.model.schema.ModuleInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo

internal const val JAVA_SDK_TYPE = "JavaSDK"
internal const val ANDROID_SDK_TYPE = "Android SDK"

internal fun jdkName(jdkInfo: JdkInfo): String = "JDK (${jdkInfo.path.name})"

internal fun androidSdkName(sdkTargetHashString: String): String = "Android SDK ($sdkTargetHashString)"

/** The compile target of an Android source set module, such as "android-35"; null for other modules. */
internal fun androidSdkTarget(moduleInfo: ModuleInfo): String? =
  when (val platformInfo = (moduleInfo as? SourceSetModuleInfo)?.platformInfo) {
    is AndroidPlatformInfo.AppModuleInfo -> platformInfo.sdkTargetHashString
    is AndroidPlatformInfo.LibraryModuleInfo -> platformInfo.sources.sdkTargetHashString
    is AndroidPlatformInfo.TestModuleInfo -> platformInfo.sources.sdkTargetHashString
    is AndroidPlatformInfo.AndroidTestSuiteInfo -> platformInfo.sources.sdkTargetHashString
    else -> null
  }

/**
 * Puts the workspace's JDK, and its Android SDK once per compile target that a module uses, in the
 * IDE's SDK table. An SDK already there under the same name is kept when it is the same, and
 * replaced otherwise.
 */
fun populateSdkTable(project: Project, syncInfo: SyncInfo) {
  val table = ProjectJdkTable.getInstance()
  syncInfo.jdkInfo?.let { addSdk(table, Sdk(jdkName(it), JAVA_SDK_TYPE, it.path.path)) }
  syncInfo.sdkInfo?.let { sdkInfo ->
    syncInfo.modules.mapNotNull(::androidSdkTarget).distinct().forEach {
      addSdk(table, Sdk(androidSdkName(it), ANDROID_SDK_TYPE, sdkInfo.path.path))
    }
  }
}

private fun addSdk(table: ProjectJdkTable, sdk: Sdk) {
  val existing = table.findJdk(sdk.name)
  if (existing == sdk) return
  existing?.let(table::removeJdk)
  table.addJdk(sdk)
}
