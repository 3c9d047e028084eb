package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.ProblemReporter
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.ModuleParsingStream

/**
 * Streams the warnings and errors of one module as they are added, then its result on [build].
 * The cause of an error is appended to its message.
 */
internal class ModuleParsingResultBuilder(
    private val parsingStream: ModuleParsingStream,
    private val moduleName: String,
    reporter: ProblemReporter,
) {
    fun addWarning(warning: String) = parsingStream.warning(moduleName, warning)

    fun addError(error: String, cause: Throwable? = null) =
        parsingStream.error(moduleName, cause?.let { "$error : ${it.message ?: it}" } ?: error)

    fun build(model: ModuleModel? = null) =
        parsingStream.moduleParsingFinished(ModuleParsingStream.ModuleParsingResult(moduleName, model))
}
