package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import java.io.File
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.melrator.ide.api.model.schema.TaskInfo

/** Runs the workspace's build binary on tasks of the synced model. */
class LightbuildInvocationService(private val project: Project) {
  private val log = Logger.getInstance(LightbuildInvocationService::class.java)

  /** Runs [tasks] in the workspace directory; the promise resolves to SUCCESS when the binary exits with 0. */
  fun execute(mode: ExecutionMode, tasks: List<TaskInfo>): Promise<ProjectTaskRunner.Result> {
    val promise = AsyncPromise<ProjectTaskRunner.Result>()
    val builder = buildBinaryProcess(project, tasks)
    if (builder == null) {
      log.warn("Lightbuild project $project is not synced; cannot run ${tasks.map { it.task }}")
      promise.setResult(TaskRunnerResults.FAILURE)
      return promise
    }
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        log.info("Running $mode: ${builder.command().joinToString(" ")}")
        val process = builder.start()
        process.inputStream.bufferedReader().forEachLine { log.info(it) }
        promise.setResult(if (process.waitFor() == 0) TaskRunnerResults.SUCCESS else TaskRunnerResults.FAILURE)
      } catch (e: Exception) {
        log.error("Cannot run the build binary", e)
        promise.setResult(TaskRunnerResults.FAILURE)
      }
    }
    return promise
  }
}

/**
 * The workspace's build binary (from the last sync's build info, relative to the workspace) set up to run
 * [tasks] in the workspace directory with the build environment, output and errors merged; null before a sync.
 */
fun buildBinaryProcess(project: Project, tasks: List<TaskInfo>): ProcessBuilder? {
  val basePath = project.basePath ?: return null
  val buildInfo = (project.getProjectSystem() as? LightbuildProjectSystem)?.buildInfo ?: return null
  val command = listOf(File(basePath).resolve(buildInfo.buildBinary).path) + tasks.map { it.task }
  val builder = ProcessBuilder(command).directory(File(basePath)).redirectErrorStream(true)
  buildInfo.env.forEach { (name, value) -> builder.environment()[name] = value.toString() }
  return builder
}
