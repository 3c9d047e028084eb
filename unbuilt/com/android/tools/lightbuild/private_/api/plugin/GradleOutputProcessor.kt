/*
 * Filters, colors and deduplicates Gradle build output line by line before handing it to
 * printLine. process reads a stream. In non-verbose mode each line goes to a stack trace
 * processor, which calls back into processLineInternal. That method routes the line as a TeamCity
 * message, failure-block text, task header, compiler diagnostic or plain text. printColored
 * collapses runs of blank lines into one deferred empty line. The failure-block flag, blank-line
 * flags and dedup set are reset only at the start of process, so callers using processLine and
 * flushRemaining directly keep state from earlier lines.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.Severity
import com.github.ajalt.mordant.rendering.TextColors
import java.io.InputStream

class GradleOutputProcessor(
    private val printLine: (String) -> Unit,
    private val isInteractive: Boolean = true,
    private val isVerbose: Boolean = false,
    private val onProgress: ((Int?, String) -> Unit)? = null
) {
    private var inFailureBlock = false
    private var printedAnything = false
    private var pendingBlankLine = false
    // Deduplication for compiler errors
    private val emittedCompilerErrors = mutableSetOf<String>()

    // Stack trace handling; lines are passed back to processLineInternal
    private val stackTraceProcessor = StackTraceProcessor(::processLineInternal)

    @Suppress("NestedBlockDepth")
    fun process(inputStream: InputStream) {
        // Verbose mode prints every line unchanged and skips filtering and all state.
        if (isVerbose) {
            inputStream.bufferedReader().use { reader ->
                reader.lineSequence().forEach { printLine(it) }
            }
            return
        }

        // Reset state at start
        inFailureBlock = false
        printedAnything = false
        pendingBlankLine = false
        emittedCompilerErrors.clear()
        // Resetting lets one instance be reused across streams; otherwise an open failure block or
        // old dedup keys from a previous run would recolor or drop output.
        stackTraceProcessor.reset()

        // Read line by line
        inputStream.bufferedReader().use { reader ->
            reader.lineSequence().forEach { line ->
                processLine(line)
            }
            // Flushed inside use so any lines the stack trace processor still holds are emitted
            // before the reader closes.
            flushRemaining()
        }
    }

    /**
     * Flushes any remaining buffered stack trace events at end of stream.
     */
    fun flushRemaining() {
        stackTraceProcessor.flush()
    }

    /**
     * Processes a single line through the stack trace processor.
     */
    fun processLine(line: String) {
        // Same verbose bypass for callers that feed lines directly.
        if (isVerbose) {
            printLine(line)
            return
        }
        stackTraceProcessor.processLine(line)
    }

    /**
     * Processes a single line of Gradle build output.
     * Called by the stack trace processor.
     */
    @Suppress("CyclomaticComplexity", "ReturnCount")
    internal fun processLineInternal(line: String) {
        val lineNoAnsi = OutputSanitizer.removeEscapes(line)
        val trimmedStart = lineNoAnsi.trimStart()
        val trimmed = trimmedStart.trim()

        // TeamCity service messages skip filtering and coloring and are printed without leading
        // whitespace.
        if (trimmedStart.startsWith("##teamcity")) {
            printLine(trimmedStart)
            return
        }

        if (GradleMessageFilters.isFailureBlockStart(trimmedStart)) inFailureBlock = true
        // The end check runs after the start check and before filtering, so a filtered line can
        // still open or close the block.
        if (inFailureBlock && GradleMessageFilters.isFailureBlockEnd(trimmedStart)) inFailureBlock = false
        if (GradleMessageFilters.shouldFilter(trimmedStart, trimmed)) return

        // Failure-block lines are red even when not interactive, unlike every other colored case.
        if (inFailureBlock) {
            printColored(lineNoAnsi, trimmed) { TextColors.red(it) }
            return
        }

        val taskHeaderMatch = OutputMatchers.TASK_HEADER_REGEX.find(trimmedStart)
        if (taskHeaderMatch != null) {
            handleTaskHeader(lineNoAnsi, taskHeaderMatch)
            return
        }

        val compiler = CompilerOutputParser.tryParseCompilerOutput(lineNoAnsi)
        if (compiler != null) {
            val severity = compiler.severity
            val msg = compiler.formattedMessage
            // Deduplicate compiler errors
            if (!emittedCompilerErrors.add(compiler.deduplicationKey)) return
            when (severity) {
                Severity.ERROR -> printColored(msg, msg) { if (isInteractive) TextColors.red(it) else it }
                Severity.WARNING -> printColored(msg, msg) { if (isInteractive) TextColors.yellow(it) else it }
                else -> printColored(msg, msg) { if (isInteractive) TextColors.gray(it) else it }
            }
            return
        }

        if (OutputMatchers.ERROR_KEYWORD_REGEX.containsMatchIn(trimmedStart)) {
            printColored(lineNoAnsi, trimmed) { if (isInteractive) TextColors.red(it) else it }
        } else {
            printColored(lineNoAnsi, trimmed) { if (isInteractive) TextColors.gray(it) else it }
        }
    }

    @Suppress("CyclomaticComplexity", "ReturnCount")
    private fun handleTaskHeader(lineNoAnsi: String, headerMatch: MatchResult) {
        val taskProjectPath = headerMatch.groupValues[1]
        val status = headerMatch.groupValues[2].trim()
        // Only paths starting with ":" count as Gradle tasks; other headers are printed gray
        // unless failed.
        val isGradleTask = taskProjectPath.startsWith(":")

        // Skip EXECUTED/UP-TO-DATE/FROM-CACHE headers for Gradle tasks
        if (isGradleTask && (status.contains("EXECUTED") || status.contains("UP-TO-DATE") || status.contains("FROM-CACHE"))) {
            return
        }

        // A starting task reports progress with a null percentage. When interactive, the header is
        // hidden; otherwise it falls through to be printed raw below.
        if (isGradleTask && (status.isEmpty() || status == "EXECUTING")) {
            onProgress?.invoke(null, "Executing $taskProjectPath")
            if (isInteractive) return
        }

        if (status.endsWith("FAILED")) {
            printColored(lineNoAnsi, lineNoAnsi.trim()) { if (isInteractive) TextColors.red(it) else it }
        } else if (!isGradleTask) {
            printColored(lineNoAnsi, lineNoAnsi.trim()) { if (isInteractive) TextColors.gray(it) else it }
        } else if (!isInteractive) {
            printLine(lineNoAnsi)
        }
    }

    private fun printColored(rawLine: String, trimmedLine: String, color: (String) -> String) {
        // Blank lines only set a pending flag after something was printed. For example, "A", "",
        // "", "B" prints "A", one empty line, then "B", and leading blanks are dropped.
        if (trimmedLine.isEmpty()) {
            if (printedAnything) pendingBlankLine = true
            return
        }
        val line = color(rawLine).trimEnd()
        // A deferred blank is discarded, not printed, before a line starting with "Task //".
        if (pendingBlankLine && !line.trim().startsWith("Task //")) printLine("")
        pendingBlankLine = false
        printedAnything = true
        printLine(line)
    }
}
