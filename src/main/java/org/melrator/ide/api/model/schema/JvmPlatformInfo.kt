/*
 * Describes the JVM platform of a source set module as three serializable kinds: app, library and
 * test suite. All three carry the same three fields and differ only in the serial name written as
 * their type. The file-wide serializer writes modulePath as a path string.
 */
@file:UseSerializers(FileAsStringSerializer::class)

package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

@Serializable
sealed interface JvmPlatformInfo : PlatformInfo {
    val sourceSetName: String
    val modulePath: File

    @Serializable
    @SerialName("jvmAppModuleInfo")
    class AppModuleInfo(
        override val sourceSetName: String,
        override val modulePath: File,
        override val targetName: String,
    ) : JvmPlatformInfo

    @Serializable
    @SerialName("jvmLibraryModuleInfo")
    class LibraryModuleInfo(
        override val sourceSetName: String,
        override val modulePath: File,
        override val targetName: String,
    ) : JvmPlatformInfo

    @Serializable
    @SerialName("jvmTestSuiteInfo")
    class JvmTestSuiteInfo(
        override val sourceSetName: String,
        override val modulePath: File,
        override val targetName: String,
    ) : JvmPlatformInfo
}
