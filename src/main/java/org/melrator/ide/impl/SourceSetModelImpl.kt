/*
 * Holds a parsed source set with its sources and dependency scopes; each scope carries the
 * lock-file scope name it maps to.
 */
package org.melrator.ide.impl

import java.nio.file.Path
import org.melrator.ide.api.DependencyScopeModel
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.SourceSetModel

data class SourceSetModelImpl(
    override val name: String,
    override val sources: List<SourceModelImpl>,
    override val dependencyScopes: List<DependencyScopeModelImpl>,
) : SourceSetModel {
    /** The source set's folder relative to the module's folder, e.g. `src/main`. */
    fun relativePath(module: ModuleModel): Path = module.modulePath.fileSystem.getPath("src", name)
}

data class DependencyScopeModelImpl(
    override val name: String,
    override val exported: Boolean,
    val lockFileScope: String,
) : DependencyScopeModel {
    /**
     * This is only a view of lockFileScope, so both always hold the same string.
     */
    override val lockFileScopeName: String get() = lockFileScope
}
