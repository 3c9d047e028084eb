@file:UseSerializers(FileAsStringSerializer::class)

package org.melrator.ide.api.model.schema

import java.io.File
import java.util.SortedMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/** The sync model of a workspace, as the IDE plug-in reads it. */
@Serializable
class SyncInfo(
    val modules: List<ModuleInfo>,
    val dependencies: List<DependencyInfo>,
    val libraries: List<LibraryInfo>,
    val androidLibraries: List<AndroidLibraryInfo>,
    val jdkInfo: JdkInfo? = null,
    val sdkInfo: SdkInfo? = null,
    val projectLevelKotlinInfo: KotlinInfo? = null,
    val buildInfo: BuildInfo? = null,
    val lightbuildInfo: LightbuildInfo? = null,
)

/** A jar library, named by its dependency id. */
@Serializable
data class LibraryInfo(val idePath: String, val jarFile: File)

/** An aar library and the folder it is extracted to. */
@Serializable
data class AndroidLibraryInfo(val idePath: String, val libraryDir: File)

@Serializable
data class JdkInfo(val path: File)

@Serializable
data class SdkInfo(val path: File)

@Serializable
data class KotlinInfo(val languageLevel: String, val apiLevel: String, val stdlib: String? = null)

@Serializable
data class LightbuildInfo(val version: String)

/** The workspace's build binary and the environment it runs in. */
@Serializable
class BuildInfo(
    val buildBinary: File,
    @Serializable(AnyValueMapSerializer::class)
    val env: SortedMap<String, Any?>,
)
