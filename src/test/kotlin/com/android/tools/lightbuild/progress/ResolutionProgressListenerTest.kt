/*
 * Tests ResolutionProgressListener, which turns dependency-resolution events into terminal lines,
 * progress bars or calls on a ProgressSink. It also forwards every problem to a parent reporter.
 * Non-interactive output is checked line by line from a recorder without ANSI codes, while
 * interactive output is polled because frames appear over time. A sink-based listener shows at
 * most ten download bars at once and keeps the rest hidden until a slot frees. Problems that
 * arrive without a location are placed in the module's lightbuild.yaml at the first line holding
 * the coordinate.
 */
package com.android.tools.lightbuild.progress

import com.android.tools.lightbuild.RecordingReporter
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.pluginManager
import com.android.tools.lightbuild.private_.api.HydrateListener
import com.android.tools.lightbuild.private_.api.LockfileUpdater
import com.android.tools.lightbuild.private_.api.MordantLumeTerminal
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.progress.ProgressSink
import com.android.tools.lightbuild.private_.api.progress.ResolutionProgressListener
import com.github.ajalt.mordant.animation.progress.MultiProgressBarAnimation
import com.github.ajalt.mordant.animation.progress.ProgressTask
import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import com.github.ajalt.mordant.widgets.progress.ProgressBarDefinition
import java.io.File
import java.net.URI
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

class ResolutionProgressListenerTest {
  /**
   * A non-interactive recorder without ANSI codes makes the listener print plain progress lines
   * that can be compared exactly.
   */
  private val recorder = TerminalRecorder(AnsiLevel.NONE, width = 120, outputInteractive = false, inputInteractive = false)
  private val terminal = MordantLumeTerminal(Terminal(terminalInterface = recorder))
  private val reporter = RecordingReporter()
  private val coordinate = MavenCoordinate("com.example", "lib")
  private val repository = MavenRepository("repo", URI("file:/repo/"))

  /**
   * Blank lines are dropped so that the comparisons only see text lines.
   */
  private fun lines() = recorder.stdout().lines().filter { it.isNotBlank() }

  @AfterTest
  fun clearCacheDir() {
    // The first test points the cache at its own temporary folder, and clearing the property keeps
    // that folder from being used by later tests.
    System.clearProperty("lightbuild.cache.dir")
  }

  @Test
  fun `resolving the sample prints the title, the downloads and the summary, and reports a missing coordinate at its line`() {
    val projectDir = createTempDirectory().toFile().resolve("sample")
    // The sample project is copied from the working directory, so edits below never touch the
    // checked-in files.
    File("sample").copyRecursively(projectDir)
    System.setProperty("lightbuild.cache.dir", projectDir.resolveSibling("cache").path)
    val lib = projectDir.resolve("lib")
    val config = lib.resolve("lightbuild.yaml")
    // The text to replace must match the sample's indentation exactly, because replace changes
    // nothing when it finds no match.
    config.writeText(config.readText().replace("          - com.example.sample:test-kit:1.0.0", "          - com.example.sample:missing:9.9"))
    val (moduleConfig, raw) = YamlParser.parseModule(config, reporter)!!
    val extractors = pluginManager(reporter).resolveModule("lib", lib.toPath(), moduleConfig, raw)!!.dependencyExtractors
    // The listener is made inside the factory passed to createResolutionContext, so it is captured
    // here for the hasErrors check.
    lateinit var listener: ResolutionProgressListener
    val context = LockfileUpdater.createResolutionContext(projectDir, reporter) {
      ResolutionProgressListener(terminal, "Resolving :lib", it, reporter).also { listener = it }
    }

    val result = LockfileUpdater.updateLockfile(lib, context, object : HydrateListener {}, false, extractors)

    // The missing coordinate makes the update end in ERROR, yet the summary still counts what did
    // resolve.
    assertEquals(LockfileUpdater.UpdateResult.ERROR, result)
    assertEquals(listOf(
      "    Resolving :lib",
      "      Resolving :lib (Downloading...)",
      "    Resolving :lib 1 resolved (from 2 roots), 1 downloaded (Done)",
    ), lines())
    val problem = reporter.problems.single()
    assertTrue(problem.message.startsWith("Cannot resolve com.example.sample:missing:9.9 "), problem.message)
    // The problem is placed in the module's lightbuild.yaml at the line that now holds the missing
    // coordinate.
    assertEquals(ProblemLocation(config, startLine = 14), problem.location)
    assertTrue(listener.hasErrors)
  }

  @Test
  fun `non-interactive lines come every 200 resolved and 100 downloaded, and the summary names downloads only when there were some`() {
    // Without a title the listener uses Resolving dependencies..., as the expected lines show.
    val listener = ResolutionProgressListener(terminal, parentReporter = reporter)
    listener.onResolutionStarted(3)
    // Out of 400 progress calls, only the 200th and 400th print a line.
    for (i in 1..400) listener.onResolutionProgress(i, 450)
    // The first download start prints the Downloading line, and the 100th completion prints the
    // downloads-completed line.
    for (i in 1..100) {
      listener.onDownloadStarted(coordinate, "$i", "lib-$i.jar", repository)
      listener.onDownloadCompleted(coordinate, "$i", "lib-$i.jar")
    }
    // The summary reports 450 roots, the last total given to onResolutionProgress, and not the 3
    // given to onResolutionStarted.
    listener.onResolutionCompleted(400)
    val plain = ResolutionProgressListener(terminal, "Plain", parentReporter = reporter)
    plain.onResolutionStarted(1)
    plain.onResolutionProgress(1, 1)
    // With no downloads, the summary leaves out the downloaded count.
    plain.onResolutionCompleted(1)
    val empty = ResolutionProgressListener(terminal, "Empty", parentReporter = reporter)
    empty.onResolutionStarted(0)
    // With nothing to resolve, only the title line is printed and no summary follows.
    empty.onResolutionCompleted(0)

    assertEquals(listOf(
      "    Resolving dependencies...",
      "    Resolving dependencies... (200/450 resolved...)",
      "    Resolving dependencies... (400/450 resolved...)",
      "      Resolving dependencies... (Downloading...)",
      "      Resolving dependencies... (100 downloads completed...)",
      "    Resolving dependencies... 400 resolved (from 450 roots), 100 downloaded (Done)",
      "    Plain",
      "    Plain 1 resolved (from 1 roots) (Done)",
      "    Empty",
    ), lines())
  }

  /**
   * The animation draws its frames over time, so this polls every 20 ms for up to ten seconds
   * before asserting.
   */
  private fun TerminalRecorder.awaitOutput(text: String) {
    val end = System.currentTimeMillis() + 10_000
    while (text !in output() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue(text in output(), "no frame shows $text")
  }

  @Test
  fun `an interactive terminal draws the bars while resolving, also downloads that start after the resolution bar filled up`() {
    val screen = TerminalRecorder(AnsiLevel.NONE, width = 120, outputInteractive = true, inputInteractive = true)
    val listener = ResolutionProgressListener(MordantLumeTerminal(Terminal(terminalInterface = screen)), "Resolving :app", parentReporter = reporter)
    listener.onResolutionStarted(2)
    screen.awaitOutput("Resolving :app")
    // These pauses let frames be drawn before the bar fills and before the download starts, so the
    // download bar appears after the resolution bar is already full.
    Thread.sleep(100)
    listener.onResolutionProgress(2, 2)
    Thread.sleep(300)
    listener.onDownloadStarted(coordinate, "1", "lib-1.jar", repository)
    screen.awaitOutput("lib-1.jar")
    listener.onDownloadCompleted(coordinate, "1", "lib-1.jar")
    listener.onResolutionCompleted(2)
    // In interactive mode no summary line reaches stdout, so no line holds resolved or Done.
    assertEquals(emptyList(), screen.stdout().lines().filter { "resolved" in it || "Done" in it })
  }

  /** Records what the listener hands to the host; its bars are tasks of an animation that is never drawn. */
  private class RecordingSink : ProgressSink {
    val phases = mutableListOf<Float>()
    val shown = mutableListOf<ProgressTask<String>>()
    /**
     * The tasks need an animation to belong to, but nothing ever renders it.
     */
    private val anim = MultiProgressBarAnimation(Terminal(terminalInterface = TerminalRecorder()))

    override fun updatePhaseProgress(progress: Float) { phases += progress }
    /**
     * Every task handed out is recorded, so the tests can read each bar's context, completed and
     * total values.
     */
    override fun addSubTask(definition: ProgressBarDefinition<String>, context: String, total: Long?) =
      anim.addTask(definition, context, total).also { shown += it }
    override fun removeSubTask(task: ProgressTask<String>) { shown -= task }
  }

  @Test
  fun `a sink gets the phase progress and at most ten downloads, and a hidden download is shown once a slot frees up`() {
    val sink = RecordingSink()
    val listener = ResolutionProgressListener(parentReporter = reporter, progressSink = sink)
    // The phase starts at 0, moves to 0.25 after one of four is resolved, and ends at 1 on
    // completion.
    listener.onResolutionStarted(4)
    listener.onResolutionProgress(1, 4)
    val files = (1..12).map { "lib-$it.jar" }
    files.forEach { listener.onDownloadStarted(coordinate, "1", it, repository) }
    // Only the first ten downloads get a bar, while lib-11 and lib-12 stay hidden.
    assertEquals(files.take(10), sink.shown.map { it.context })

    // Progress for a hidden download adds no bar while all ten slots are taken.
    listener.onDownloadProgress(coordinate, "1", "lib-11.jar", 5, 10)
    assertEquals(10, sink.shown.size)
    listener.onDownloadCompleted(coordinate, "1", "lib-1.jar")
    listener.onDownloadProgress(coordinate, "1", "lib-11.jar", 5, 10)
    // After lib-1 completes and lib-11 reports progress, lib-11 holds the freed slot at the end
    // with 5 of 10, and lib-12 stays hidden.
    assertEquals(files.subList(1, 11), sink.shown.map { it.context })
    assertEquals(5L to 10L, sink.shown.last().let { it.completed to it.total })

    files.drop(1).forEach { listener.onDownloadCompleted(coordinate, "1", it) }
    listener.onResolutionCompleted(4)
    // Once every download has completed, no bar is left in the sink.
    assertEquals(emptyList(), sink.shown)
    assertEquals(listOf(0f, 0.25f, 1f), sink.phases)
  }

  @Test
  fun `a problem without a location gets the module's lightbuild yaml and the first line holding the coordinate`() {
    val moduleDir = createTempDirectory().toFile()
    val config = moduleDir.resolve("lightbuild.yaml")
    config.writeText("# com.example:lib\ndependencies:\n  - com.example:lib:1.0\n  - com.example:lib:1.0\n")
    val listener = ResolutionProgressListener(terminal, projectDir = moduleDir, parentReporter = reporter)

    // The coordinate is taken from the message, and the trailing from-repository part does not
    // stop it from being found.
    listener.report("ResolutionError", Severity.ERROR, "Cannot resolve com.example:lib:1.0 from file:/repo/", null, null, null, null)
    // A coordinate that appears nowhere in the file gets the file with no line.
    listener.report("ResolutionError", Severity.ERROR, "Cannot resolve com.example:other:2.0", null, null, null, null)
    val given = ProblemLocation(File("other.yaml"), startLine = 7)
    // A location passed in by the caller is kept as it is.
    listener.report("ResolutionError", Severity.ERROR, "Cannot resolve com.example:lib:1.0", null, given, null, null)

    assertEquals(listOf(ProblemLocation(config, 3), ProblemLocation(config), given), reporter.problems.map { it.location })
  }

  @Test
  fun `only errors and fatal problems set hasErrors, and each problem reaches the parent`() {
    val warned = ResolutionProgressListener(terminal, parentReporter = reporter)
    warned.report("Deprecated", Severity.WARNING, "old", null, null, null, null)
    val failed = ResolutionProgressListener(terminal, parentReporter = reporter)
    // onError reaches the parent as an ERROR problem, as the severity list below shows.
    failed.onError("Cannot resolve a:b:1", null)
    val fatal = ResolutionProgressListener(terminal, parentReporter = reporter)
    fatal.report("Crash", Severity.FATAL, "boom", null, null, null, null)

    // A warning is passed on to the parent but does not set hasErrors.
    assertFalse(warned.hasErrors)
    assertTrue(failed.hasErrors)
    assertTrue(fatal.hasErrors)
    assertEquals(listOf(Severity.WARNING, Severity.ERROR, Severity.FATAL), reporter.problems.map { it.severity })
  }
}
