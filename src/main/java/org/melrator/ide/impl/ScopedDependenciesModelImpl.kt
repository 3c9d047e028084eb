/*
 * Pairs a scope name with its dependency list, exposing the name as scopeName unchanged.
 */
package org.melrator.ide.impl

import org.melrator.ide.api.DependencyModel
import org.melrator.ide.api.ScopedDependenciesModel

class ScopedDependenciesModelImpl(
    name: String,
    override val dependencies: List<DependencyModel>,
) : ScopedDependenciesModel {
    override val scopeName: String = name
}
