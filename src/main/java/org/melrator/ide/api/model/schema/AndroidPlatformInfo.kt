/*
 * Describes Android app, library and test modules as a sealed, serializable family of PlatformInfo
 * types, each tagged by its SerialName so a decoder can pick the right subtype from stored data.
 * File fields are written as strings through FileAsStringSerializer. Every type except
 * AppModuleInfo and TargetOutputInfo keeps its primary constructor private and offers a public
 * secondary constructor that takes raw paths and SDK data and builds the AndroidSources value
 * itself. Library modules derive their source folder directly, while the test types hand that work
 * to AndroidSources.forTest.
 */
package org.melrator.ide.api.model.schema

import java.io.File

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed, the set of subtypes is fixed to those nested here, which is what lets polymorphic
 * decoding resolve each SerialName tag.
 */
@Serializable
sealed interface AndroidPlatformInfo : PlatformInfo {
    /**
     * One build artifact of a module; it is not an AndroidPlatformInfo itself and appears only
     * inside the outputs lists below.
     */
    @Serializable
    @SerialName("targetOutputInfo")
    class TargetOutputInfo(
        val packaging: String,
        val outputName: String,
        @Serializable(FileAsStringSerializer::class)
        val outputPath: File
    )

    /**
     * Unlike its siblings this type takes its fields directly; with kotlinx.serialization, input
     * that lacks debuggable decodes it as false.
     */
    @Serializable
    @SerialName("androidAppModuleInfo")
    class AppModuleInfo(
        val applicationId: String,
        @Serializable(FileAsStringSerializer::class)
        val root: File,
        @Serializable(FileAsStringSerializer::class)
        val assets: File,
        val outputs: List<TargetOutputInfo>,
        override val targetName: String,
        val debuggable: Boolean = false,
        val sdkTargetHashString: String,
    ) : AndroidPlatformInfo

    /**
     * The private primary constructor stays reachable by the generated serializer, so decoding
     * restores sources as stored rather than rebuilding them.
     */
    @Serializable
    @SerialName("androidLibraryModuleInfo")
    class LibraryModuleInfo private constructor(
        val namespace: String,
        val sources: AndroidSources,
        val outputs: List<TargetOutputInfo>,
        override val targetName: String,
    ) : AndroidPlatformInfo {
        /**
         * The source folder is root/src/name, so root /p/lib with the default name gives
         * /p/lib/src/main.
         */
        constructor(
            namespace: String,
            classesDirs: List<File>,
            sdkTargetHashString: String,
            root: File,
            outputs: List<TargetOutputInfo>,
            targetName: String,
            name: String = "main",
            featurePluginsSources: List<SourceFolder> = emptyList(),
        ) : this(
            namespace = namespace,
            sources = AndroidSources(
                name,
                classesDirs,
                sdkTargetHashString,
                root.resolve(relative = "src").resolve(relative = name),
                featurePluginsSources
            ),
            outputs = outputs,
            targetName = targetName,
        )
    }


    @Serializable
    @SerialName("androidTestModuleInfo")
    class TestModuleInfo private constructor(
        val name: String,
        val testApplicationId: String,
        val sources: AndroidSources,
        override val targetName: String,
    ) : AndroidPlatformInfo {
        /**
         * Unlike the library constructor, root is passed on unchanged and forTest decides the
         * folder layout.
         */
        constructor(
            name: String,
            classesDirs: List<File>,
            testApplicationId: String,
            sdkTargetHashString: String,
            root: File,
            targetName: String,
            featurePluginsSources: List<SourceFolder> = emptyList(),
        ) : this(
            name = name,
            testApplicationId = testApplicationId,
            sources = AndroidSources
                .forTest(
                    name,
                    classesDirs,
                    sdkTargetHashString,
                    root,
                    featurePluginsSources
                ),
            targetName = targetName,
        )
    }

    /**
     * Lets callers read sources from device and host test suites without knowing which kind they
     * hold.
     */
    @Serializable
    sealed interface AndroidTestSuiteInfo : AndroidPlatformInfo {
        val sources: AndroidSources

        /**
         * Built the same way as TestModuleInfo but carries its own tag, so the two decode as
         * different types.
         */
        @Serializable
        @SerialName("androidDeviceTestInfo")
        class DeviceTestInfo private constructor(
            val name: String,
            val testApplicationId: String,
            override val sources: AndroidSources,
            override val targetName: String,
        ) : AndroidTestSuiteInfo {
            constructor(
                name: String,
                classesDirs: List<File>,
                testApplicationId: String,
                sdkTargetHashString: String,
                root: File,
                targetName: String,
                featurePluginsSources: List<SourceFolder> = emptyList(),
            ) : this(
                name = name,
                testApplicationId = testApplicationId,
                sources = AndroidSources
                    .forTest(
                        name,
                        classesDirs,
                        sdkTargetHashString,
                        root,
                        featurePluginsSources
                    ),
                targetName = targetName,
            )
        }

        /**
         * Has no test application id, unlike the device variant.
         */
        @Serializable
        @SerialName("androidHostTestInfo")
        class HostTestInfo private constructor(
            val name: String,
            override val sources: AndroidSources,
            override val targetName: String,
        ) : AndroidTestSuiteInfo {
            constructor(
                name: String,
                classesDirs: List<File>,
                sdkTargetHashString: String,
                root: File,
                targetName: String,
                featurePluginsSources: List<SourceFolder> = emptyList(),
            ) : this(
                name = name,
                sources = AndroidSources
                    .forTest(
                        name,
                        classesDirs,
                        sdkTargetHashString,
                        root,
                        featurePluginsSources
                    ),
                targetName = targetName,
            )
        }
    }
}
