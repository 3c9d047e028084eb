package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.openapi.project.Project
import java.io.File

object LightbuildSyncFileUtils {
  /** Where the last sync model of [project] is written: `.lightbuild/sync.json` in its base directory. */
  fun getLightbuildSyncFile(project: Project): File? = project.basePath?.let { File(it, ".lightbuild/sync.json") }
}
