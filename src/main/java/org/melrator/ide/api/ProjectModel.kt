/*
 * Lists module names, parses chosen modules into a stream, exports sync results and checks whether
 * lockfiles are current.
 */
package org.melrator.ide.api

import java.io.File

/** A Lightbuild workspace opened through [IdeApi.openProject]. */
interface ProjectModel {
    fun modulesList(): List<String>

    fun parseModules(parsingStream: ModuleParsingStream, modules: List<String>)

    fun export(output: File)

    fun export(listener: ExportOutputListener)

    fun areLockFilesUpToDate(): Boolean
}
