/*
 * Carries a build target's names, optional output file, applicable source-set names, outputs and
 * intermediates as read-only properties.
 */
package org.melrator.ide.impl

import java.nio.file.Path
import org.melrator.ide.api.IntermediateModel
import org.melrator.ide.api.OutputModel
import org.melrator.ide.api.TargetModel

/**
 * Unlike SourceModelImpl this is not a data class, so two instances compare by identity.
 */
class TargetModelImpl(
    override val targetName: String,
    override val relativeOutputFile: Path?,
    override val simpleTargetName: String,
    override val applicableSourceSets: List<String>,
    override val outputs: List<OutputModel>,
    override val intermediates: List<IntermediateModel>
) : TargetModel
