/*
 * Interfaces describing a module's plugins, the targets they produce and the source sets with
 * their dependency scopes; PluginsModel gathers them all, and its platform and type read through
 * to platformPlugin.
 */
package org.melrator.ide.api

import java.nio.file.Path

/** The plugins applied to a module, with the targets and source sets they give it. */
interface PluginsModel {
    val metadataPath: String
    val targets: List<TargetModel>
    val sourceSets: List<SourceSetModel>
    val platformPlugin: PlatformPluginModel
    val featurePlugins: List<FeaturePluginModel>

    /**
     * Derived, not stored: an implementation only has to supply platformPlugin.
     */
    val platform: String get() = platformPlugin.platform
    val type: String get() = platformPlugin.type
}

interface PlatformPluginModel {
    val platform: String
    val type: String
}

interface FeaturePluginModel {
    val id: String
}

interface PluginModel {
    val id: String

    fun isPlatformPlugin(): Boolean
}

interface SourceModel {
    val name: String
    val description: String
    val originatingPlugin: PluginModel

    /**
     * Depends on the module and the owning source set, so a SourceModel has no path on its own.
     */
    fun relativePath(module: ModuleModel, owner: SourceSetModel): Path
}

interface SourceSetModel {
    val name: String
    val sources: List<SourceModel>
    val dependencyScopes: List<DependencyScopeModel>
}

interface DependencyScopeModel {
    val name: String
    val exported: Boolean
    /**
     * Matches a ScopedDependenciesModel.scopeName, which links this scope to its lockfile
     * dependencies.
     */
    val lockFileScopeName: String
}

interface TargetModel {
    val targetName: String
    val relativeOutputFile: Path?
    val simpleTargetName: String
    val applicableSourceSets: List<String>
    val outputs: List<OutputModel>
    val intermediates: List<IntermediateModel>
}

interface OutputModel {
    val outputName: String
    val packagingName: String
    val outputLocation: String
}

interface IntermediateModel {
    val name: String
    val relativeLocations: List<Path>
}
