package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.project.Project
import java.io.File
import java.io.OutputStream
import org.melrator.ide.api.model.schema.TaskInfo

/** Runs test tasks through the workspace's build binary; ends with the binary's exit code. */
class LightbuildTestProcessHandler(
  private val project: Project,
  private val tasks: List<TaskInfo>,
  private val mode: ExecutionMode,
) : ProcessHandler() {
  @Volatile
  private var process: Process? = null

  override fun startNotify() {
    super.startNotify()
    val basePath = project.basePath
    val buildInfo = (project.getProjectSystem() as? LightbuildProjectSystem)?.buildInfo
    if (basePath == null || buildInfo == null) {
      notifyTextAvailable("Lightbuild project $project is not synced\n", ProcessOutputTypes.STDERR)
      notifyProcessTerminated(1)
      return
    }
    val command = listOf(File(basePath).resolve(buildInfo.buildBinary).path) + tasks.map { it.task }
    notifyTextAvailable("$mode: ${command.joinToString(" ")}\n", ProcessOutputTypes.SYSTEM)
    val builder = ProcessBuilder(command).directory(File(basePath)).redirectErrorStream(true)
    buildInfo.env.forEach { (name, value) -> builder.environment()[name] = value.toString() }
    val started = builder.start()
    process = started
    Thread {
      started.inputStream.bufferedReader().forEachLine { notifyTextAvailable("$it\n", ProcessOutputTypes.STDOUT) }
      notifyProcessTerminated(started.waitFor())
    }.start()
  }

  override fun destroyProcessImpl() {
    process?.destroy() ?: notifyProcessTerminated(-1)
  }

  override fun detachProcessImpl() {
    notifyProcessTerminated(0)
  }

  override fun detachIsDefault(): Boolean = false

  override fun getProcessInput(): OutputStream? = process?.outputStream
}
