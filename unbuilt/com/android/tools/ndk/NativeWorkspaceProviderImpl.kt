/*
 * Implements the native workspace queries over project services and the OC workspace. Additional
 * files, header directories and project-view visibility each come straight from one service.
 * Compiler settings are built by walking every OC resolve configuration, keeping only those that
 * map to an accepted module, variant and ABI. Each C or C++ source file in a kept configuration
 * becomes one setting.
 */
package com.android.tools.ndk

import com.android.tools.idea.ndk.ModuleVariantAbi
import com.android.tools.idea.ndk.NativeCompilerSetting
import com.android.tools.idea.ndk.NativeHeaderDir
import com.android.tools.idea.ndk.NativeLanguageKind
import com.android.tools.idea.ndk.NativeWorkspaceProvider
import com.android.tools.ndk.configuration.getModuleVariantAbi
import com.android.tools.ndk.sync.AdditionalNativeFileService
import com.android.tools.ndk.sync.NativeHeaderDirCache
import com.android.tools.ndk.sync.NativeProjectFileFilterService
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.io.File
import java.util.stream.Stream

/** Implementation of NativeWorkspaceProvider backed by OCWorkspace. */
class NativeWorkspaceProviderImpl : NativeWorkspaceProvider {

  /**
   * The service's map is keyed by module name, so a module with no entry gets an empty set rather
   * than null.
   */
  override fun getAdditionalNativeFiles(module: Module): Set<VirtualFile> {
    val service = AdditionalNativeFileService.getInstance(module.project)
    return service.getAdditionalNativeFiles()[module.name] ?: emptySet()
  }

  override fun getNativeHeaderDirs(
    project: Project,
    moduleVariantAbi: ModuleVariantAbi
  ): Set<NativeHeaderDir> =
    NativeHeaderDirCache.getInstance(project).getNativeHeaderDirs(moduleVariantAbi)

  override fun getCompilerSettings(
    project: Project,
    filter: (ModuleVariantAbi) -> Boolean
  ): Stream<NativeCompilerSetting> {
    val languageUtils = LanguageUtils.getInstance()
    // When C++ support is disabled, an empty stream is returned without reading the OC workspace.
    if (languageUtils.isCppSupportDisabled(project)) {
      return Stream.empty()
    }

    // A configuration yields nothing if no module, variant and ABI can be derived from it or if
    // the caller's filter rejects it.
    return OCWorkspace.getInstance(project).configurations
      .stream()
      .flatMap { config: OCResolveConfiguration ->
        val moduleVariantAbi = getModuleVariantAbi(config)?.takeIf(filter) ?: return@flatMap Stream.empty()

        // Each source file maps to one setting or to null, and the filter below drops the nulls.
        config.sources.stream().map map@{ vf: VirtualFile ->
          val declaredLanguageKind: OCLanguageKind = config.getDeclaredLanguageKind(vf)
            ?: return@map null
          // Only C and C++ are reported. Any other declared kind makes the file be skipped.
          val languageKind = when (declaredLanguageKind) {
            CLanguageKind.CPP -> NativeLanguageKind.CPP
            CLanguageKind.C -> NativeLanguageKind.C
            else -> return@map null
          }
          // Settings are looked up per file with its declared kind. A missing executable, working
          // directory or switch list skips the file, and switches are taken in raw format.
          val compilerSettings: OCCompilerSettings = config.getCompilerSettings(declaredLanguageKind, vf)
          NativeCompilerSetting(
            moduleVariantAbi,
            languageKind,
            compilerSettings.compilerExecutable ?: return@map null,
            compilerSettings.compilerWorkingDir ?: return@map null,
            compilerSettings.compilerSwitches?.getList(CidrCompilerSwitches.Format.RAW) ?: return@map null,
            vf
          )
        }
          .filter { it != null }
      }

  }

  override fun shouldShowInProjectView(module: Module, file: File): Boolean {
    return NativeProjectFileFilterService.getInstance(module.project)
      .shouldShowInProjectView(module, file)
  }
}
