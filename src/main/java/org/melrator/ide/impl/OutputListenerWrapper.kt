package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.private_.api.LumeCache
import com.android.tools.lightbuild.private_.api.LumeTerminal
import com.android.tools.lightbuild.private_.api.LumeTerminalInfo
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.ide.api.ExportOutputListener

internal class OutputListenerWrapper(val listener: ExportOutputListener) : ResolutionListener, LumeTerminal {
    /**
     * Once set by an error report, this is never cleared for the life of the wrapper.
     */
    private var _hasErrors = false
    override val hasErrors: Boolean get() = _hasErrors

    private val _errors = mutableListOf<String>()
    val errors: List<String> get() = _errors

    /**
     * There is no underlying terminal object to expose.
     */
    override val rawTerminal: Any = Unit

    override val info: LumeTerminalInfo = object : LumeTerminalInfo {
        override val outputInteractive: Boolean get() = false
        override val interactive: Boolean get() = false
    }

    override fun report(
        id: String,
        severity: Severity,
        message: String,
        cause: Throwable?,
        location: ProblemLocation?,
        detail1: Any?,
        detail2: Any?
    ) {
        // ERROR and FATAL are the only severities that set hasErrors and are kept in errors; each
        // is also forwarded as an error message.
        when (severity) {
            Severity.ERROR, Severity.FATAL -> {
                _hasErrors = true
                _errors += message
                listener.onNewErrorMessage(message)
            }
            else -> {
                // Anything below error is passed on as a plain message
                listener.onNewMessage(message)
            }
        }
    }

    override fun onDownloadCompleted(
        coordinate: MavenCoordinate,
        version: String,
        fileName: String
    ) {
        // Location of the downloaded file in the cache; the result is not used
        val cacheDir = LumeCache.getCacheDir()
        // Maven layout turns each dot of the group into a directory, e.g. "org.melrator" becomes
        // "org/melrator".
        cacheDir.resolve(coordinate.groupId.replace('.', '/'))
            .resolve(coordinate.artifactId)
            .resolve(version)
            .resolve(fileName)
    }
    override fun println(message: Any?) {
        // Forward raw text lines from LumeTerminal to our SDK listener
        listener.onNewMessage(message?.toString().orEmpty())
    }
}
