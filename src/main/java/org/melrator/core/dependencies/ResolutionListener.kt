package org.melrator.core.dependencies

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * Receives the events of one dependency resolution. Every callback has an empty default body, so
 * a listener overrides only what it shows; problems arrive through [report].
 */
interface ResolutionListener : ProblemReporter {
    val hasErrors: Boolean

    fun onResolutionStarted(totalDependencies: Int) {}

    fun onResolutionProgress(resolvedCount: Int, totalCount: Int) {}

    fun onDependencyResolved(coordinate: MavenCoordinate, version: String) {}

    fun onDownloadStarted(coordinate: MavenCoordinate, version: String, fileName: String, repository: MavenRepository) {}

    fun onDownloadProgress(coordinate: MavenCoordinate, version: String, fileName: String, bytesDownloaded: Long, totalBytes: Long) {}

    fun onDownloadCompleted(coordinate: MavenCoordinate, version: String, fileName: String) {}

    fun onDownloadFailed(coordinate: MavenCoordinate, version: String, fileName: String, error: Exception) {}

    fun onResolutionCompleted(resolvedCount: Int) {}

    /** A resolution failure, reported as an error. */
    fun onError(message: String, error: Exception?) {
        report("ResolutionError", Severity.ERROR, message, error)
    }
}
