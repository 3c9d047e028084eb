@file:UseSerializers(FileAsStringSerializer::class)

package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/** The sources of an Android source set: its folder, compiled classes and feature folders. */
@Serializable
class AndroidSources(
    val name: String,
    val classesDirs: List<File>,
    val sdkTargetHashString: String,
    val root: File,
    val featurePluginsSources: List<SourceFolder>,
) {
    companion object {
        /** For a test source set, [moduleRoot] is the module's folder: the sources are in src/<name>. */
        fun forTest(
            name: String,
            classesDirs: List<File>,
            sdkTargetHashString: String,
            moduleRoot: File,
            featurePluginsSources: List<SourceFolder>,
        ) = AndroidSources(name, classesDirs, sdkTargetHashString, moduleRoot.resolve("src").resolve(name), featurePluginsSources)
    }
}

/** A source folder contributed by a feature plugin. */
@Serializable
data class SourceFolder(val path: File, val pluginId: String)
