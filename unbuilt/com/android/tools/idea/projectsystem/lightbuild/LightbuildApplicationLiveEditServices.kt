package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ClassContent
import com.android.tools.idea.run.deployment.liveedit.tokens.ApplicationLiveEditServices
import com.android.tools.idea.run.deployment.liveedit.tokens.DesugarConfigs
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.analysis.api.components.KaCompilationOptionsBuilder
import org.jetbrains.kotlin.psi.KtFile

/**
 * [ApplicationLiveEditServices] implementation to be used on projects that use light build as the project system.
 */
class LightbuildApplicationLiveEditServices : ApplicationLiveEditServices {

  /**
   * Null means no compilation dependencies are provided for any file.
   */
  override fun getCompilationDependencies(file: PsiFile): ApplicationLiveEditServices.CompilationDependencies? = null

  /**
   * Null for every file and class name, so no compiled class content is offered.
   */
  override fun getClassContent(file: VirtualFile, className: String): ClassContent? = null

  override fun KaCompilationOptionsBuilder.configureKotlinCompilerOptions(ktFile: KtFile) {
    // No compiler options are configured.
  }

  // Desugaring configurations aren't supported.
  override fun getDesugarConfigs(): DesugarConfigs {
    return DesugarConfigs.NotKnown("Not supported")
  }

  /**
   * A fixed string, the same for every project whatever its own dependencies.
   */
  override fun getRuntimeVersionString(): String? = "1.1.0-alpha02"
}
