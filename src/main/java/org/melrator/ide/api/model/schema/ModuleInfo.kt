@file:UseSerializers(FileAsStringSerializer::class)

package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/** A module of the IDE tree; [root] is the folder of the Lightbuild module (or project). */
@Serializable
sealed class ModuleInfo {
    abstract val name: String
    abstract val root: File
}

/** Groups the source set modules of a Lightbuild module, or the modules of the project. */
@Serializable
@SerialName("holder")
class HolderModuleInfo(
    override val name: String,
    override val root: File,
    val children: List<String>,
) : ModuleInfo()

/** One source set of a Lightbuild module, e.g. `app.main`. */
@Serializable
@SerialName("sourceSet")
class SourceSetModuleInfo(
    override val name: String,
    override val root: File,
    val platformInfo: PlatformInfo,
    val kotlinInfo: KotlinInfo? = null,
    val taskInfoList: List<TaskInfo> = emptyList(),
) : ModuleInfo()

/** A build task of a source set, named as the build binary takes it. */
@Serializable
class TaskInfo(
    val task: String,
    val outputFilePath: File?,
    val isTest: Boolean = false,
)
