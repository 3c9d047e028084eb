/*
 * Exposes the constructor's type as name and its path list as relativeLocations, both unchanged.
 */
package org.melrator.ide.impl

import java.nio.file.Path
import org.melrator.ide.api.IntermediateModel

class IntermediateModelImpl(
    type: String,
    path: List<Path>,
) : IntermediateModel {
    override val name: String = type
    override val relativeLocations: List<Path> = path
}
