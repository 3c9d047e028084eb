package org.melrator.ide.api

/** Receives the progress and results of [ProjectModel.parseModules], possibly from several threads. */
interface ModuleParsingStream {
    fun moduleParsingStarted(moduleName: String)

    fun warning(moduleName: String, warning: String)

    fun error(moduleName: String, error: String)

    fun moduleParsingFinished(result: ModuleParsingResult)

    /** The model is null when the module could not be parsed. */
    class ModuleParsingResult(val moduleName: String, val model: ModuleModel?)
}
