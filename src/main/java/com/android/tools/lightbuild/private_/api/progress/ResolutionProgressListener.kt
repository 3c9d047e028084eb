/*
 * Shows dependency-resolution progress for a ResolutionListener in one of three ways: as Mordant
 * progress bars on an interactive terminal, as sub-tasks of a ProgressSink, or as occasional plain
 * lines on a non-interactive terminal. Reported problems are forwarded to a parent reporter. The
 * companion object holds state shared by every listener: one MultiProgressBarAnimation, its
 * animator thread, a count of active resolutions, and global counters that cap visible module rows
 * at 5 and download rows at 10. Hidden rows are summarised in one extra row. onResolutionStarted
 * registers a listener, the progress and download callbacks add, update or remove rows, and
 * onResolutionCompleted unregisters it, clearing the display after the last one.
 */
package com.android.tools.lightbuild.private_.api.progress

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.private_.api.LumeTerminal
import com.github.ajalt.mordant.animation.progress.MultiProgressBarAnimation
import com.github.ajalt.mordant.animation.progress.ProgressTask
import com.github.ajalt.mordant.animation.progress.ThreadProgressAnimator
import com.github.ajalt.mordant.animation.progress.animateOnThread
import com.github.ajalt.mordant.animation.progress.execute
import com.github.ajalt.mordant.animation.progress.removeTask
import com.github.ajalt.mordant.rendering.TextAlign
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.progress.completed
import com.github.ajalt.mordant.widgets.progress.percentage
import com.github.ajalt.mordant.widgets.progress.progressBar
import com.github.ajalt.mordant.widgets.progress.progressBarContextLayout
import com.github.ajalt.mordant.widgets.progress.text
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * One listener follows one resolution. When progressSink is given, no animation is started:
 * overall progress becomes a fraction passed to the sink, and per-file rows are added as sink
 * sub-tasks.
 */
class ResolutionProgressListener(
    private val terminal: LumeTerminal? = null,
    private val title: String = "Resolving dependencies...",
    private val projectDir: File? = null,
    private val parentReporter: ProblemReporter,
    private val progressSink: ProgressSink? = null
) : ResolutionListener {

    @Volatile
    private var _hasErrors: Boolean = false
    override val hasErrors: Boolean get() = _hasErrors

    /**
     * Counters fed by the callbacks; they are read when drawing the overall row and when building
     * the final summary line.
     */
    private var resolvedItems: Int = 0
    private var downloadedItems: Int = 0
    private var totalDependencies: Int = 0
    /**
     * Becomes true on the first onDownloadStarted, so the "(Downloading...)" line prints once and
     * the final line includes the download count.
     */
    private var isDownloading: Boolean = false
    /**
     * True while this listener is counted in globalActiveResolutions; onResolutionCompleted uses
     * it to unregister exactly once and then resets it.
     */
    private var animatorContributed: Boolean = false
    /**
     * True while this listener's overall row is counted in totalHiddenModules because five module
     * rows were already shown; it keeps that count from being added or removed twice.
     */
    private var isHiddenModule: Boolean = false

    // Thread-safe lock for all animation and task management
    private val animLock: Any get() = globalAnimLock

    // Track the overall progress task so we can update it incrementally
    private var overallTaskPair: Pair<MultiProgressBarAnimation, ProgressTask<String>>? = null

    // Track individual download tasks to show progress bars per file
    // Key format: "coordinate:version:fileName"
    private val downloadTasks = ConcurrentHashMap<String, Pair<MultiProgressBarAnimation?, ProgressTask<String>>>()

    // Track keys of tasks we wanted to show but couldn't because of the limit
    private val hiddenDownloadKeys = ConcurrentSkipListSet<String>()

    /**
     * Row updates are throttled per row: with the last update at t=1000, a call at 1040 or 1050 is
     * skipped and one at 1051 is applied, because the test is strictly greater than 50 ms.
     */
    private var lastOverallUpdateTime = 0L
    private val lastDownloadUpdateTimes = ConcurrentHashMap<String, Long>()
    private val UPDATE_INTERVAL_MS = 50L

    /**
     * The first call registers this listener as an active resolution; later calls only restart the
     * animator loop if it has ended. With a sink there is no animation, so the call does nothing.
     */
    private fun startAnim() {
        if (progressSink != null) return

        synchronized(animLock) {
            if (!animatorContributed) {
                animatorContributed = true
                startGlobalAnim(terminal)
            } else {
                triggerAnim(terminal)
            }
        }
    }

    /**
     * The title is padded or cut to exactly 50 characters so rows line up without column
     * alignment; the total shows as "?" while unknown.
     */
    private val mainLayout = progressBarContextLayout<String>(alignColumns = false) {
        text(TextAlign.LEFT) { context!!.padEnd(50, ' ').take(50) }
        percentage()
        progressBar()
        text { " ${completed}/${total ?: "?"}" }
    }

    // Per-file download layout: file name, percentage, bar and downloaded bytes
    private val downloadLayout = progressBarContextLayout<String>(alignColumns = false) {
        text(TextAlign.LEFT) { context!!.padEnd(50, ' ').take(50) }
        percentage()
        progressBar()
        // Shows the downloaded amount with a B suffix, since download rows count bytes.
        completed("B")
    }

    /**
     * With a sink, progress is resolvedItems over totalDependencies, e.g. 30 of 120 gives 0.25; a
     * total of zero gives 0. Otherwise the row is created lazily on the first call that finds a
     * module slot free. A call that finds no slot counts this module once as hidden, and later
     * calls keep retrying, moving it from hidden to visible when a slot opens.
     */
    private fun updateOverallTask() {
        if (progressSink != null) {
            val progress = if (totalDependencies > 0) {
                resolvedItems.toFloat() / totalDependencies.toFloat()
            } else 0f
            progressSink.updatePhaseProgress(progress)
            return
        }

        synchronized(animLock) {
            val anim = getAnim(terminal) ?: return

            if (overallTaskPair == null) {
                // Try to add a module task if under threshold
                val currentModules = moduleTasksCount.get()
                if (currentModules < MAX_MODULE_TASKS) {
                    val task = anim.addTask(
                        mainLayout,
                        context = title,
                        total = if (totalDependencies > 0) totalDependencies.toLong() else null
                    )
                    overallTaskPair = Pair(anim, task)
                    moduleTasksCount.incrementAndGet()
                    if (isHiddenModule) {
                        totalHiddenModules.decrementAndGet()
                        isHiddenModule = false
                    }
                } else if (!isHiddenModule) {
                    totalHiddenModules.incrementAndGet()
                    isHiddenModule = true
                }
                // Runs on every call that still has no row, so the hidden-module count in the
                // summary stays current.
                updateSummaryTask(terminal)
            }

            // The animator loop ends when no task is unfinished, so it may need restarting before
            // new values can be drawn.
            triggerAnim(terminal)

            val now = System.currentTimeMillis()
            if (now - lastOverallUpdateTime > UPDATE_INTERVAL_MS) {
                // A null total leaves the bar without a known end while the dependency count is
                // still zero.
                overallTaskPair?.second?.update {
                    this.total = if (totalDependencies > 0) totalDependencies.toLong() else null
                    this.completed = resolvedItems.toLong()
                }
                lastOverallUpdateTime = now
            }
        }
    }

    /**
     * Non-interactive terminals get plain lines from the callbacks instead of rows. A null
     * terminal still reaches updateOverallTask, where getAnim returns null unless a sink is set.
     */
    private fun printProgress() {
        if (terminal != null && !terminal.info.interactive) return
        updateOverallTask()
    }

    /**
     * Started, progress, completed and failed callbacks for the same coordinate, version and file
     * build the same key, so they find the same row or hidden entry.
     */
    private fun getDownloadKey(coordinate: MavenCoordinate, version: String, fileName: String): String {
        return "$coordinate:$version:$fileName"
    }

    /**
     * State shared by all listeners in the process, so concurrent module resolutions draw into one
     * animation; every field that is not atomic or volatile is changed under globalAnimLock.
     */
    companion object {
        private const val KEEP_PROGRESS_ON_COMPLETE = false
        private const val MAX_MODULE_TASKS = 5
        private const val MAX_DOWNLOAD_TASKS = 10
        @Volatile
        private var globalAnim: MultiProgressBarAnimation? = null
        @Volatile
        private var globalAnimator: ThreadProgressAnimator? = null
        @Volatile
        private var globalTerminal: LumeTerminal? = null
        private val globalAnimLock = Any()
        /**
         * Number of listeners between startGlobalAnim and stopGlobalAnim; when it is zero, the
         * display may be cleared or replaced.
         */
        private var globalActiveResolutions = 0

        /**
         * Visible row counts across all listeners, checked against MAX_MODULE_TASKS and
         * MAX_DOWNLOAD_TASKS; the hidden counts feed the summary row.
         */
        private val moduleTasksCount = AtomicInteger(0)
        private val downloadTasksCount = AtomicInteger(0)
        private val totalHiddenModules = AtomicInteger(0)
        private val totalHiddenDownloads = AtomicInteger(0)
        
        @Volatile
        private var summaryTask: ProgressTask<String>? = null

        private val summaryLayout = progressBarContextLayout<String> {
            text { context!! }
        }

        // The animator's refresh loop ends by itself whenever no task is unfinished, so it starts
        // only with such a task, and triggerAnim starts it again once it is done.
        private val animatorThreads = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        /**
         * Future of the current animator loop; triggerAnim checks isDone to find out that the loop
         * has ended by itself.
         */
        private var animatorLoop: Future<*>? = null

        /**
         * If the animation reports finished, no loop is started and null is stored, so a later
         * trigger tries again.
         */
        private fun runAnimator(anim: MultiProgressBarAnimation): ThreadProgressAnimator? =
            if (anim.finished) null else anim.animateOnThread().also { animatorLoop = it.execute(animatorThreads) }

        /**
         * Returns null for a null or non-interactive terminal. A new animation replaces the old
         * one, after its animator is stopped, when none exists, or when no resolution is active
         * and a different terminal is passed. While any resolution is active, every caller gets
         * the existing animation.
         */
        private fun getAnim(terminal: LumeTerminal?): MultiProgressBarAnimation? {
            if (terminal == null || !terminal.info.interactive) return null
            synchronized(globalAnimLock) {
                if (globalAnim == null || (globalActiveResolutions == 0 && globalTerminal != terminal)) {
                    globalAnimator?.stop()
                    globalAnimator = null
                    globalAnim = MultiProgressBarAnimation(terminal.rawTerminal as Terminal)
                    globalTerminal = terminal
                }
                return globalAnim
            }
        }

        /**
         * The first active resolution resets the global counters and the summary reference, so
         * counts from a previous run do not carry over; the animator starts only if none is
         * running.
         */
        private fun startGlobalAnim(terminal: LumeTerminal?) {
            synchronized(globalAnimLock) {
                val anim = getAnim(terminal)
                if (globalActiveResolutions == 0) {
                    moduleTasksCount.set(0)
                    downloadTasksCount.set(0)
                    totalHiddenModules.set(0)
                    totalHiddenDownloads.set(0)
                    summaryTask = null
                }
                globalActiveResolutions++
                if (anim != null && globalAnimator == null) {
                    globalAnimator = runAnimator(anim)
                }
            }
        }

        /**
         * At zero the animator stops and the drawing is cleared. Resetting the count to 0 keeps an
         * extra call from making it negative. The animation object itself is kept for getAnim to
         * reuse.
         */
        private fun stopGlobalAnim(clear: Boolean = true) {
            synchronized(globalAnimLock) {
                globalActiveResolutions--
                if (globalActiveResolutions <= 0) {
                    globalAnimator?.stop()
                    globalAnimator = null
                    if (clear) {
                        globalAnim?.clear()
                    }
                    globalActiveResolutions = 0
                    summaryTask = null
                }
            }
        }

        /**
         * Stops redrawing without touching the active count, so text written by report does not
         * interleave with bar redraws.
         */
        private fun suspendGlobalAnim() {
            synchronized(globalAnimLock) {
                globalAnimator?.stop()
                globalAnimator = null
            }
        }

        /**
         * Restarts the animator only while a resolution is still active, so output after the last
         * completion does not bring the bars back.
         */
        private fun resumeGlobalAnim(terminal: LumeTerminal?) {
            synchronized(globalAnimLock) {
                val anim = getAnim(terminal)
                if (globalActiveResolutions > 0 && anim != null && globalAnimator == null) {
                    globalAnimator = runAnimator(anim)
                }
            }
        }

        /**
         * Unlike resumeGlobalAnim, this also restarts when the previous loop's Future has
         * finished, such as after all rows completed and a new one was added.
         */
        private fun triggerAnim(terminal: LumeTerminal?) {
            synchronized(globalAnimLock) {
                val anim = getAnim(terminal)
                if (anim != null && (globalAnimator == null || animatorLoop?.isDone == true) && globalActiveResolutions > 0) {
                    globalAnimator = runAnimator(anim)
                }
            }
        }

        /**
         * Removes the summary row when nothing is hidden. Otherwise it builds the text; for
         * example, 2 hidden modules and 3 hidden downloads give "2 more modules resolving... 3
         * more downloads...". trim drops the trailing space when only modules are hidden. A newly
         * added row restarts the animator.
         */
        private fun updateSummaryTask(terminal: LumeTerminal?) {
            synchronized(globalAnimLock) {
                val anim = getAnim(terminal) ?: return
                val hModules = totalHiddenModules.get()
                val hDownloads = totalHiddenDownloads.get()
                
                if (hModules <= 0 && hDownloads <= 0) {
                    summaryTask?.let { anim.removeTask(it) }
                    summaryTask = null
                    return
                }

                val msg = buildString {
                    if (hModules > 0) append("$hModules more modules resolving... ")
                    if (hDownloads > 0) append("$hDownloads more downloads...")
                }.trim()

                if (summaryTask == null) {
                    summaryTask = anim.addTask(summaryLayout, context = msg)
                    triggerAnim(terminal)
                } else {
                    summaryTask?.update {
                        this.context = msg
                    }
                }
            }
        }

    }

    /**
     * Registers with the shared animation unless a sink is used. The flag is set in both cases, so
     * later startAnim calls only trigger. The counters are reset so the listener can be reused for
     * another resolution.
     */
    override fun onResolutionStarted(totalDependencies: Int) {
        if (progressSink == null) {
            startGlobalAnim(terminal)
        }
        animatorContributed = true
        resolvedItems = 0
        downloadedItems = 0
        isDownloading = false
        this.totalDependencies = totalDependencies
        if (terminal != null && !terminal.info.interactive) {
            terminal.println("    $title")
        }
        printProgress()
    }

    override fun onResolutionProgress(resolvedCount: Int, totalCount: Int) {
        resolvedItems = resolvedCount
        totalDependencies = totalCount
        if (terminal != null && !terminal.info.interactive) {
            // Plain output appears every 200 resolved, e.g. at 200 and 400, but not at 0.
            if (resolvedCount > 0 && resolvedCount % 200 == 0) {
                terminal.println("    $title ($resolvedCount/$totalCount resolved...)")
            }
        } else {
            // Restarts the animator every 50th count, including 0, in case its loop ended between
            // updates.
            if (resolvedCount % 50 == 0) {
                triggerAnim(terminal)
            }
        }
        printProgress()
    }

    /**
     * Only refreshes the overall row; counts come from onResolutionProgress.
     */
    override fun onDependencyResolved(coordinate: MavenCoordinate, version: String) {
        printProgress()
    }

    /**
     * A repeated start of the same file replaces its old row. New rows are added only while fewer
     * than 10 download rows exist. Past that limit the key goes into hiddenDownloadKeys, and it is
     * counted once because add returns false for a key already present.
     */
    override fun onDownloadStarted(coordinate: MavenCoordinate, version: String, fileName: String, repository: MavenRepository) {
        if (!isDownloading) {
            isDownloading = true
            if (terminal != null && !terminal.info.interactive) {
                terminal.println("      $title (Downloading...)")
            }
        }
        val taskKey = getDownloadKey(coordinate, version, fileName)
        if (progressSink != null) {
            synchronized(animLock) {
                // Remove previous task with same key if it exists
                downloadTasks.remove(taskKey)?.let { (_, task) ->
                    progressSink.removeSubTask(task)
                    downloadTasksCount.decrementAndGet()
                }
                if (downloadTasksCount.get() < MAX_DOWNLOAD_TASKS) {
                    // The sink may return null; then nothing is recorded and later callbacks for
                    // this key find neither a row nor a hidden entry.
                    val task = progressSink.addSubTask(downloadLayout, fileName, null)
                    if (task != null) {
                        downloadTasks[taskKey] = Pair(null, task)
                        downloadTasksCount.incrementAndGet()
                    }
                } else if (hiddenDownloadKeys.add(taskKey)) {
                    totalHiddenDownloads.incrementAndGet()
                }
            }
            // The sink path returns before the summary row is refreshed, since no shared animation
            // is in use.
            return
        }
        synchronized(animLock) {
            val anim = getAnim(terminal) ?: return
            // Remove previous task with same key if it exists
            downloadTasks.remove(taskKey)?.let { (taskAnim, task) ->
                if (taskAnim != null) taskAnim.removeTask(task)
                downloadTasksCount.decrementAndGet()
            }
            if (downloadTasksCount.get() < MAX_DOWNLOAD_TASKS) {
                val task = anim.addTask(downloadLayout, context = fileName)
                downloadTasks[taskKey] = Pair(anim, task)
                downloadTasksCount.incrementAndGet()
            } else if (hiddenDownloadKeys.add(taskKey)) {
                totalHiddenDownloads.incrementAndGet()
            }
            updateSummaryTask(terminal)
            triggerAnim(terminal)
        }
    }

    /**
     * A visible row is updated at most once per 50 ms per key, with an unknown total when
     * totalBytes is zero or less. A hidden key is promoted once a download slot is free: it gets a
     * row that already shows the current bytes, and the counters move from hidden to visible.
     */
    override fun onDownloadProgress(coordinate: MavenCoordinate, version: String, fileName: String, bytesDownloaded: Long, totalBytes: Long) {
        val taskKey = getDownloadKey(coordinate, version, fileName)
        synchronized(animLock) {
            val taskPair = downloadTasks[taskKey]
            if (taskPair != null) {
                val (_, task) = taskPair
                val now = System.currentTimeMillis()
                val lastUpdate = lastDownloadUpdateTimes[taskKey] ?: 0L
                if (now - lastUpdate > UPDATE_INTERVAL_MS) {
                    task.update {
                        this.total = if (totalBytes > 0) totalBytes else null
                        this.completed = bytesDownloaded
                    }
                    lastDownloadUpdateTimes[taskKey] = now
                }
            } else if (hiddenDownloadKeys.contains(taskKey) && downloadTasksCount.get() < MAX_DOWNLOAD_TASKS) {
                if (progressSink != null) {
                    val newTask = progressSink.addSubTask(downloadLayout, fileName, if (totalBytes > 0) totalBytes else null)
                    if (newTask != null) {
                        newTask.update { this.completed = bytesDownloaded }
                        downloadTasks[taskKey] = Pair(null, newTask)
                        downloadTasksCount.incrementAndGet()
                        hiddenDownloadKeys.remove(taskKey)
                        totalHiddenDownloads.decrementAndGet()
                    }
                    return
                }
                val anim = getAnim(terminal) ?: return
                val newTask = anim.addTask(downloadLayout, context = fileName, total = if (totalBytes > 0) totalBytes else null)
                newTask.update { this.completed = bytesDownloaded }
                downloadTasks[taskKey] = Pair(anim, newTask)
                downloadTasksCount.incrementAndGet()
                hiddenDownloadKeys.remove(taskKey)
                totalHiddenDownloads.decrementAndGet()
                
                updateSummaryTask(terminal)
                // Restarts the animator loop for the new row, because it may have ended after
                // every previous row finished.
                startAnim()
            }
        }
    }

    /**
     * Every completion is counted; plain output appears every 100 completions. The row is filled
     * to its total, or to 100 when the total is unknown, before removal, and its slot is freed for
     * a hidden download.
     */
    override fun onDownloadCompleted(coordinate: MavenCoordinate, version: String, fileName: String) {
        downloadedItems++
        if (terminal != null && !terminal.info.interactive) {
            if (downloadedItems % 100 == 0) {
                terminal.println("      $title ($downloadedItems downloads completed...)")
            }
        }
        val taskKey = getDownloadKey(coordinate, version, fileName)
        synchronized(animLock) {
            val taskPair = downloadTasks.remove(taskKey)
            lastDownloadUpdateTimes.remove(taskKey)
            if (taskPair != null) {
                val (taskAnim, task) = taskPair
                task.update {
                    if (total == null) total = 100L
                    completed = this.total!!
                }
                if (progressSink != null) {
                    progressSink.removeSubTask(task)
                } else if (taskAnim != null) {
                    taskAnim.removeTask(task)
                }
                downloadTasksCount.decrementAndGet()
            } else {
                if (hiddenDownloadKeys.remove(taskKey)) {
                    totalHiddenDownloads.decrementAndGet()
                }
            }
            if (progressSink == null) {
                updateSummaryTask(terminal)
            }
        }
    }

    /**
     * Same cleanup as a completion, but the row is not filled and downloadedItems is not counted.
     */
    override fun onDownloadFailed(coordinate: MavenCoordinate, version: String, fileName: String, error: Exception) {
        val taskKey = getDownloadKey(coordinate, version, fileName)
        synchronized(animLock) {
            val taskPair = downloadTasks.remove(taskKey)
            lastDownloadUpdateTimes.remove(taskKey)
            if (taskPair != null) {
                if (progressSink != null) {
                    progressSink.removeSubTask(taskPair.second)
                } else {
                    val (taskAnim, task) = taskPair
                    if (taskAnim != null) taskAnim.removeTask(task)
                }
                downloadTasksCount.decrementAndGet()
            } else {
                if (hiddenDownloadKeys.remove(taskKey)) {
                    totalHiddenDownloads.decrementAndGet()
                }
            }
            if (progressSink == null) {
                updateSummaryTask(terminal)
            }
        }
    }

    /**
     * With a sink, progress jumps to 1.0. Otherwise the overall row is filled, its module slot or
     * hidden count is released, the row is removed and the summary refreshed, all before
     * stopGlobalAnim. The animation is cleared only when this was the last active resolution.
     * Resetting the flags lets a later onResolutionStarted register again.
     */
    override fun onResolutionCompleted(resolvedCount: Int) {
        if (progressSink != null) {
            progressSink.updatePhaseProgress(1.0f)
        } else {
            synchronized(animLock) {
                overallTaskPair?.let { (_, task) ->
                    task.update {
                        completed = totalDependencies.toLong()
                    }
                }

                // Stop the animation loop and clear it
                if (animatorContributed) {
                    val overallTaskWasPresent = overallTaskPair != null
                    if (overallTaskWasPresent) {
                        moduleTasksCount.decrementAndGet()
                    } else if (isHiddenModule) {
                        totalHiddenModules.decrementAndGet()
                    }
                    
                    overallTaskPair?.let { (taskAnim, task) -> taskAnim.removeTask(task) }
                    updateSummaryTask(terminal)
                    
                    stopGlobalAnim(true) // Clears once the last active resolution finishes

                    overallTaskPair = null
                    animatorContributed = false
                    isHiddenModule = false
                }
            }
        }

        // Nothing was tracked, so no final line is printed.
        if (resolvedItems == 0 && downloadedItems == 0 && totalDependencies == 0) return
        // Example: 120 resolved, a total of 40 and 15 downloads give "title 120 resolved (from 40
        // roots), 15 downloaded (Done)". The line is printed only on a non-interactive terminal.
        val totalStr = if (totalDependencies > 0) " (from $totalDependencies roots)" else ""
        val msg = if (isDownloading) {
            "    $title $resolvedItems resolved$totalStr, $downloadedItems downloaded (Done)"
        } else {
            "    $title $resolvedItems resolved$totalStr (Done)"
        }
        if (terminal != null && !terminal.info.interactive) {
            terminal.println(msg)
        }
    }

    /**
     * Marks errors, fills in a missing location, then writes the report while the animation is
     * stopped, so the message is not overdrawn by bars.
     */
    override fun report(
        id: String,
        severity: Severity,
        message: String,
        cause: Throwable?,
        location: ProblemLocation?,
        detail1: Any?,
        detail2: Any?
    ) {
        if (severity == Severity.ERROR || severity == Severity.FATAL) {
            _hasErrors = true
        }

        var effectiveLocation = location
        // Without a location, the lightbuild.yaml file in projectDir is used when it exists.
        if (effectiveLocation == null && projectDir != null) {
            val lumeFile = File(projectDir, "lightbuild.yaml")
            if (lumeFile.exists()) {
                effectiveLocation = ProblemLocation(lumeFile)
            }
        }
        
        // Enhance location with line number if missing (for dependencies)
        if (effectiveLocation != null && effectiveLocation.startLine == -1 && projectDir != null) {
            val lumeFile = effectiveLocation.file
            if (lumeFile.exists()) {
                val lines = lumeFile.readLines()
                // Takes the first text in the message made of three colon-separated segments of
                // word characters, dots and hyphens. The first file line containing it becomes the
                // 1-based line; for example, a match at index 11 gives startLine 12.
                val coordinateMatch = Regex("([\\w.-]+:[\\w.-]+:[\\w.-]+)").find(message)
                if (coordinateMatch != null) {
                    val coord = coordinateMatch.value
                    val lineIdx = lines.indexOfFirst { it.contains(coord) }
                    if (lineIdx != -1) {
                        effectiveLocation = effectiveLocation.copy(
                            startLine = lineIdx + 1
                        )
                    }
                }
            }
        }

        // SUSPEND loops completely during output to avoid background thread collisions
        suspendGlobalAnim()

        synchronized(animLock) {
            // Clears the drawn bars before the parent reporter writes; they are redrawn once
            // resumeGlobalAnim restarts the animator.
            if (terminal != null && terminal.info.interactive) {
                val anim = getAnim(terminal)
                anim?.clear()
            }

            // Defer to the parent reporter
            parentReporter.report(id, severity, message, cause, effectiveLocation, detail1, detail2)
        }
        resumeGlobalAnim(terminal)
    }

}
