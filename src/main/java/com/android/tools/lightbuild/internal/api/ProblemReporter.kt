package com.android.tools.lightbuild.internal.api

import java.io.File

enum class Severity { ERROR, WARNING, FATAL }

/** Where a problem was found; [startLine] is 1-based, -1 when unknown. */
data class ProblemLocation(val file: File, val startLine: Int = -1, val startColumn: Int = -1)

/** Receives problems instead of having them thrown. */
interface ProblemReporter {
  fun report(
    id: String,
    severity: Severity,
    message: String,
    cause: Throwable? = null,
    location: ProblemLocation? = null,
    detail1: Any? = null,
    detail2: Any? = null,
  )
}

/** Writes each problem to standard error, with its location when known. */
class DefaultProblemReporter : ProblemReporter {
  override fun report(
    id: String,
    severity: Severity,
    message: String,
    cause: Throwable?,
    location: ProblemLocation?,
    detail1: Any?,
    detail2: Any?,
  ) {
    val where = location?.let { " (${it.file}${if (it.startLine > 0) ":${it.startLine}" else ""})" } ?: ""
    System.err.println("$severity [$id] $message$where")
  }
}
