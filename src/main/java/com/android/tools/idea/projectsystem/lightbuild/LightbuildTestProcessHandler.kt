/*
 * Starts the build binary only when startNotify is called, then passes its merged output to
 * listeners from a background thread until it exits. A missing sync or a binary that cannot start
 * is reported as text, and the handler ends with exit code 1 without a process. The running
 * process sits in a volatile field so that destroy and input can reach it from other threads.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.project.Project
import java.io.IOException
import java.io.OutputStream
import org.melrator.ide.api.model.schema.TaskInfo

/**
 * Runs test tasks through the workspace's build binary, with [environment] added to the build
 * environment, and hands its output on line by line; ends with the binary's exit code.
 */
class LightbuildTestProcessHandler(
  private val project: Project,
  private val tasks: List<TaskInfo>,
  private val mode: ExecutionMode,
  private val environment: Map<String, String> = emptyMap(),
) : ProcessHandler() {
  @Volatile
  private var process: Process? = null

  override fun startNotify() {
    super.startNotify()
    val builder = buildBinaryProcess(project, tasks)
    if (builder == null) {
      notifyTextAvailable("Lightbuild project $project is not synced\n", ProcessOutputTypes.STDERR)
      notifyProcessTerminated(1)
      return
    }
    // The run's variables are applied over the build environment, so a name set in both takes this
    // run's value.
    builder.environment().putAll(environment)
    // Each pair ends with a space; A=1 and B=2 print as "A=1 B=2 " followed by the command.
    val settings = environment.entries.joinToString("") { (name, value) -> "$name=$value " }
    notifyTextAvailable("$mode: $settings${builder.command().joinToString(" ")}\n", ProcessOutputTypes.SYSTEM)
    val started = try {
      builder.start()
    } catch (e: IOException) {
      notifyTextAvailable("Cannot run the build binary: ${e.message}\n", ProcessOutputTypes.STDERR)
      notifyProcessTerminated(1)
      return
    }
    process = started
    // Reading lines blocks until the binary closes its output, so waitFor and the exit code come
    // only after that.
    Thread {
      started.inputStream.bufferedReader().forEachLine { notifyTextAvailable("$it\n", ProcessOutputTypes.STDOUT) }
      notifyProcessTerminated(started.waitFor())
    }.start()
  }

  override fun destroyProcessImpl() {
    // With no process stored, destroying just ends the handler with -1. Otherwise the reader
    // thread reports the exit code once the killed process ends.
    process?.destroy() ?: notifyProcessTerminated(-1)
  }

  override fun detachProcessImpl() {
    // Detaching ends the handler with 0 but leaves the binary running.
    notifyProcessTerminated(0)
  }

  /**
   * Stopping destroys the binary instead of detaching from it.
   */
  override fun detachIsDefault(): Boolean = false

  override fun getProcessInput(): OutputStream? = process?.outputStream
}
