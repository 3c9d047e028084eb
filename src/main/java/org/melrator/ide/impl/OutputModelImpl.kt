/*
 * Plain holder of an output's name, packaging name and location strings.
 */
package org.melrator.ide.impl

import org.melrator.ide.api.OutputModel

class OutputModelImpl(
    override val outputName: String,
    override val packagingName: String,
    override val outputLocation: String
) : OutputModel
