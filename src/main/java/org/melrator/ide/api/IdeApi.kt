/*
 * Opens a project folder as a ProjectModel; create returns an anonymous implementation that passes
 * both arguments to ProjectModelImpl.
 */
package org.melrator.ide.api

import com.android.tools.lightbuild.internal.api.ProblemReporter
import java.nio.file.Path
import org.melrator.ide.impl.ProjectModelImpl

/** Entry point of the IDE model library. */
interface IdeApi {
    fun openProject(projectDir: Path, problemReporter: ProblemReporter): ProjectModel

    companion object {
        /**
         * Each call builds a new object that holds no state of its own.
         */
        fun create(): IdeApi = object : IdeApi {
            override fun openProject(projectDir: Path, problemReporter: ProblemReporter): ProjectModel =
                ProjectModelImpl(projectDir, problemReporter)
        }
    }
}
