/*
 * Groups a metadata path with targets, source sets, one platform plugin and feature plugins.
 */
package org.melrator.ide.impl

import org.melrator.ide.api.FeaturePluginModel
import org.melrator.ide.api.PlatformPluginModel
import org.melrator.ide.api.PluginsModel
import org.melrator.ide.api.SourceSetModel
import org.melrator.ide.api.TargetModel

/**
 * Equality compares all five fields; leaving out sourceSets means passing the later arguments by
 * name.
 */
data class PluginsModelImpl(
    override val metadataPath: String,
    override val targets: List<TargetModel>,
    override val sourceSets: List<SourceSetModel> = emptyList(),
    override val platformPlugin: PlatformPluginModel,
    override val featurePlugins: List<FeaturePluginModel>
) : PluginsModel
