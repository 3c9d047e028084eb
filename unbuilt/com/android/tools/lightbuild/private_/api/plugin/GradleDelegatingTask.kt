package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.private_.api.DefaultTask
import com.android.tools.lightbuild.private_.api.DelegatingTask
import java.io.File

/**
 * Task that delegates to a Gradle task.
 */
open class GradleDelegatingTask : DefaultTask(), DelegatingTask, Runnable {

    /** Gradle executable path */
    override lateinit var gradlewFile: File
    /** Working directory for command */
    override lateinit var workingDir: File
    /** Gradle task path to delegate to */
    override lateinit var gradleTaskPath: String
    /** Gradle command-line arguments */
    var gradleArgs: String = "--quiet"
    /** Whether to output TeamCity service messages */
    var useTeamCityOutput: Boolean = false

    override fun run() {
        val executable = gradlewFile.absolutePath
        // Ensure the gradlew script is executable
        File(executable).setExecutable(true)

        // Build the command
        val command = listOf(executable, gradleArgs, gradleTaskPath)

        // gradleArgs goes in as one argument and is not split on spaces. Stderr is merged into
        // stdout so that one reader drains both streams.
        val processBuilder = ProcessBuilder(*command.toTypedArray())
            .directory(workingDir)
            .redirectErrorStream(true)

        // Start the process
        val process = processBuilder.start()

        // Process output line by line using GradleOutputProcessor
        val processor = GradleOutputProcessor(
            printLine = { line -> println(line) },
            onProgress = { progress, msg -> onProgress(progress, msg) }
        )
        // The output is read to its end before waitFor, so a full pipe cannot stall the child
        // process.
        processor.process(process.inputStream)

        val exitCode = process.waitFor()
        // onComplete runs for every exit code, before a non-zero code becomes an exception.
        onComplete(exitCode)

        if (exitCode != 0) {
            throw RuntimeException("Gradle task $gradleTaskPath failed with exit code $exitCode")
        }
    }

    /**
     * Called when the Gradle task completes.
     */
    override fun onComplete(exitCode: Int) {
        // Override to customize completion handling
    }
}
