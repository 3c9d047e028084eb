package com.android.tools.idea.projectsystem.lightbuild.sync

import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.jps.entities.LibraryTableId

/**
 * Adds a project library per jar and per aar of the sync model, named by its dependency id. An aar
 * library holds the classes.jar of its extracted folder and the jars under its libs folder.
 */
fun populateLibraryTable(context: Context) {
  context.syncInfo.libraries.forEach { library ->
    addLibrary(context, library.idePath, listOf(LibraryRoot(library.jarFile.toJarUrl(), LibraryRootTypeId.COMPILED)))
  }
  context.syncInfo.androidLibraries.forEach { library ->
    val jars = listOf(library.libraryDir.resolve("classes.jar")) +
      library.libraryDir.resolve("libs").listFiles { file -> file.name.endsWith(".jar") }.orEmpty().sortedBy { it.name }
    addLibrary(context, library.idePath, jars.map { LibraryRoot(it.toJarUrl(), LibraryRootTypeId.COMPILED) })
  }
}

private fun addLibrary(context: Context, name: String, roots: List<LibraryRoot>) {
  context.storage.addEntity(LibraryEntity(name, LibraryTableId.ProjectLibraryTableId, roots, context.entitySource))
}
