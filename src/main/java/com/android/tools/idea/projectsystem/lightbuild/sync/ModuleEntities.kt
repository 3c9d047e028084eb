/*
 * Fills one workspace-model module from the sync model: its content root, its dependency list, and
 * its Android and Kotlin facets. Each populate function takes the shared Context, the module info
 * and the module builder, and tags what it adds with the context's entity source. Holder modules
 * get only a content root, and source set modules get everything else. A source set's folder and
 * test flag come from layoutOf, which both the content root and the Android facet use, so the
 * sources and the manifest, res and assets paths all sit under one folder. Library and SDK
 * dependencies refer by name to entries that populateLibraryTable and populateSdkTable create, so
 * those names must match.
 */
package com.android.tools.idea.projectsystem.lightbuild.sync

import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.FacetEntity
import com.intellij.platform.workspace.jps.entities.FacetEntityTypeId
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.jps.entities.ModuleSourceDependency
import com.intellij.platform.workspace.jps.entities.SdkDependency
import com.intellij.platform.workspace.jps.entities.SdkId
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.jps.entities.SourceRootTypeId
import java.io.File
import org.jetbrains.android.facet.AndroidFacet
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.DependencyInfo
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.JvmPlatformInfo
import org.melrator.ide.api.model.schema.KotlinInfo
import org.melrator.ide.api.model.schema.ModuleInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo

/**
 * The facet type that every Kotlin facet below is created with.
 */
private val KOTLIN_FACET_TYPE = FacetEntityTypeId("kotlin-language")

/** Where a source set's folders are, whether it holds tests, and the folders that feature plugins add. */
private class SourceSetLayout(val dir: File, val isTest: Boolean, val featureSources: List<File> = emptyList())

/**
 * Picks the source set folder for each platform kind. App modules use their root and get no
 * feature folders. Library, test and test suite modules use sources.root plus the paths of their
 * feature plugin sources. JVM modules use modulePath/src/<sourceSetName> and count as tests only
 * for JvmTestSuiteInfo. Any other module falls back to root/src/<text after the last dot of its
 * name>, so a module named app.main gives root/src/main and is never a test.
 */
private fun layoutOf(moduleInfo: SourceSetModuleInfo): SourceSetLayout =
  when (val platformInfo = moduleInfo.platformInfo) {
    is AndroidPlatformInfo.AppModuleInfo -> SourceSetLayout(platformInfo.root, isTest = false)
    is AndroidPlatformInfo.LibraryModuleInfo ->
      SourceSetLayout(platformInfo.sources.root, isTest = false, platformInfo.sources.featurePluginsSources.map { it.path })
    is AndroidPlatformInfo.TestModuleInfo ->
      SourceSetLayout(platformInfo.sources.root, isTest = true, platformInfo.sources.featurePluginsSources.map { it.path })
    is AndroidPlatformInfo.AndroidTestSuiteInfo ->
      SourceSetLayout(platformInfo.sources.root, isTest = true, platformInfo.sources.featurePluginsSources.map { it.path })
    is JvmPlatformInfo ->
      SourceSetLayout(platformInfo.modulePath.resolve("src").resolve(platformInfo.sourceSetName), platformInfo is JvmPlatformInfo.JvmTestSuiteInfo)
    else -> SourceSetLayout(moduleInfo.root.resolve("src").resolve(moduleInfo.name.substringAfterLast('.')), isTest = false)
  }

/**
 * A holder module's content root is its folder, without the build output; a source set module's
 * is its source set folder, with its kotlin and java folders (and those of feature plugins) as
 * sources and its resources folder as resources, test roots for a test source set.
 */
fun populateSources(context: Context, moduleInfo: ModuleInfo, module: ModuleEntity.Builder) {
  // The when has no else branch, so as an expression it compiles only while HolderModuleInfo and
  // SourceSetModuleInfo cover every ModuleInfo, and each module gets exactly one content root.
  val contentRoot = when (moduleInfo) {
    is HolderModuleInfo -> ContentRootEntity(moduleInfo.root.toFileUrl(), emptyList(), context.entitySource).apply {
      excludedUrls = listOf("build", ".lightbuild").map { moduleInfo.root.resolve(it).toFileUrl() }
    }
    is SourceSetModuleInfo -> {
      val layout = layoutOf(moduleInfo)
      // A test source set gets the test variants of both root types, so its folders are marked as
      // test sources and test resources instead of production ones.
      val sourceType = SourceRootTypeId(if (layout.isTest) "java-test" else "java-source")
      val resourceType = SourceRootTypeId(if (layout.isTest) "java-test-resource" else "java-resource")
      ContentRootEntity(layout.dir.toFileUrl(), emptyList(), context.entitySource).apply {
        // Source roots come in this order: kotlin, java, then each feature folder, with resources
        // last. The folders are listed whether or not they exist on disk.
        sourceRoots = (listOf(layout.dir.resolve("kotlin"), layout.dir.resolve("java")) + layout.featureSources)
          .map { SourceRootEntity(it.toFileUrl(), sourceType, context.entitySource) } +
          SourceRootEntity(layout.dir.resolve("resources").toFileUrl(), resourceType, context.entitySource)
      }
    }
  }
  // Assigns the list, so any content roots the builder already held are replaced rather than kept.
  module.contentRoots = listOf(contentRoot)
}

/**
 * A source set module depends on its own sources, on its SDK (the Android SDK of its compile
 * target, else the JDK), and on the modules and libraries of its dependency edges, with their
 * scopes.
 */
fun populateDependencies(context: Context, moduleInfo: ModuleInfo, module: ModuleEntity.Builder) {
  // Holder modules keep their dependency list as it is.
  if (moduleInfo !is SourceSetModuleInfo) return
  val syncInfo = context.syncInfo
  // The Android SDK is chosen only when the module has a compile target and the sync model has an
  // Android SDK, the same condition under which populateSdkTable registers it. For target
  // android-35 this gives SdkId("Android SDK (android-35)", "Android SDK"). Otherwise the JDK is
  // used, and with neither there is no SDK entry.
  val sdk = androidSdkTarget(moduleInfo)?.takeIf { syncInfo.sdkInfo != null }?.let { SdkId(androidSdkName(it), ANDROID_SDK_TYPE) }
    ?: syncInfo.jdkInfo?.let { SdkId(jdkName(it), JAVA_SDK_TYPE) }
  // Edges are matched by this module's name on their from side and keep their order in the sync
  // model, so duplicate edges give duplicate items.
  val edges = syncInfo.dependencies.filter { it.from == moduleInfo.name }.map { toDependencyItem(it.target) }
  // Appends to what the builder already holds: the module's own sources first, then the SDK when
  // there is one, then the edges.
  module.dependencies = module.dependencies + listOfNotNull(ModuleSourceDependency, sdk?.let(::SdkDependency)) + edges
}

/**
 * Maps the model scope one to one onto the workspace scope.
 */
private fun toDependencyItem(target: DependencyInfo.DependencyTarget): ModuleDependencyItem {
  // Neither when has an else branch, so a new scope or target kind in the model stops this from
  // compiling instead of being silently mapped.
  val scope = when (target.scope) {
    DependencyInfo.Scope.COMPILE -> DependencyScope.COMPILE
    DependencyInfo.Scope.RUNTIME -> DependencyScope.RUNTIME
    DependencyInfo.Scope.PROVIDED -> DependencyScope.PROVIDED
  }
  // A module edge points at its module by target name. Both library kinds point at the
  // project-level library named by idePath, the name populateLibraryTable gives it.
  return when (target) {
    is DependencyInfo.DependencyTarget.Module -> ModuleDependency(ModuleId(target.targetName), target.exported, scope, productionOnTest = false)
    is DependencyInfo.DependencyTarget.Library ->
      LibraryDependency(LibraryId(target.idePath, LibraryTableId.ProjectLibraryTableId), target.exported, scope)
    is DependencyInfo.DependencyTarget.AndroidLibrary ->
      LibraryDependency(LibraryId(target.idePath, LibraryTableId.ProjectLibraryTableId), target.exported, scope)
  }
}

/** An Android source set module gets the Android facet: its kind, ids, compile target and folders. */
fun populateAndroidFacet(context: Context, moduleInfo: ModuleInfo, module: ModuleEntity.Builder) {
  // Holder modules get no facet.
  if (moduleInfo !is SourceSetModuleInfo) return
  // JVM and other non-Android source sets return here without a facet.
  val platformInfo = moduleInfo.platformInfo as? AndroidPlatformInfo ?: return
  // Uses the same folder as the content root, so the manifest, res and assets paths resolve under
  // the source set folder.
  val dir = layoutOf(moduleInfo).dir
  // A linked map keeps the configuration keys in insertion order. The kind when covers every
  // AndroidPlatformInfo subtype. compileTarget is empty when none is known, and an app module's
  // assets come from its own assets path instead of dir/assets.
  val configuration = linkedMapOf(
    "kind" to when (platformInfo) {
      is AndroidPlatformInfo.AppModuleInfo -> "application"
      is AndroidPlatformInfo.LibraryModuleInfo -> "library"
      is AndroidPlatformInfo.TestModuleInfo -> "test"
      is AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo -> "deviceTest"
      is AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo -> "hostTest"
    },
    "targetName" to platformInfo.targetName,
    "compileTarget" to androidSdkTarget(moduleInfo).orEmpty(),
    "manifest" to dir.resolve("AndroidManifest.xml").path,
    "res" to dir.resolve("res").path,
    "assets" to ((platformInfo as? AndroidPlatformInfo.AppModuleInfo)?.assets ?: dir.resolve("assets")).path,
  )
  // Adds the ids that differ by kind. App modules get applicationId, plus debuggable as text.
  // Library modules get namespace, and test and device test modules get testApplicationId. Host
  // tests add nothing.
  when (platformInfo) {
    is AndroidPlatformInfo.AppModuleInfo -> {
      configuration["applicationId"] = platformInfo.applicationId
      configuration["debuggable"] = platformInfo.debuggable.toString()
    }
    is AndroidPlatformInfo.LibraryModuleInfo -> configuration["namespace"] = platformInfo.namespace
    is AndroidPlatformInfo.TestModuleInfo -> configuration["testApplicationId"] = platformInfo.testApplicationId
    is AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo -> configuration["testApplicationId"] = platformInfo.testApplicationId
    is AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo -> {}
  }
  // Appends the facet, under the module's symbolic id, to any facets the builder already has.
  module.facets += FacetEntity("Android", module.symbolicId, AndroidFacet.TYPE_ID, configuration, context.entitySource)
}

/** A source set module gets the Kotlin facet of its own Kotlin info, else of [kotlinInfo], the project's. */
fun populateKotlinFacet(context: Context, moduleInfo: ModuleInfo, module: ModuleEntity.Builder, kotlinInfo: KotlinInfo?) {
  // Holder modules get no Kotlin facet.
  if (moduleInfo !is SourceSetModuleInfo) return
  // The module's own Kotlin info wins over the project-wide one; with neither, no facet is added.
  val info = moduleInfo.kotlinInfo ?: kotlinInfo ?: return
  val configuration = linkedMapOf("languageLevel" to info.languageLevel, "apiLevel" to info.apiLevel)
  // stdlib is written only when set, so the configuration holds two or three keys.
  info.stdlib?.let { configuration["stdlib"] = it }
  module.facets += FacetEntity("Kotlin", module.symbolicId, KOTLIN_FACET_TYPE, configuration, context.entitySource)
}
