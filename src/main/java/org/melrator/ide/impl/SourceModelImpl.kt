/*
 * Models a named source entry that a plugin contributes, located by appending its name to the
 * owning source set's path for a given module.
 */
package org.melrator.ide.impl

import java.nio.file.Path
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.PluginModel
import org.melrator.ide.api.SourceModel
import org.melrator.ide.api.SourceSetModel

data class SourceModelImpl(
    override val name: String,
    override val description: String,
    override val originatingPlugin: PluginModel
) : SourceModel {
    override fun relativePath(module: ModuleModel, owner: SourceSetModel): Path {
        // The owner must be a SourceSetModelImpl or this cast throws ClassCastException; e.g. a
        // set path src/main with name java gives src/main/java.
        return (owner as SourceSetModelImpl).relativePath(module)
            .resolve(name)
    }
}
