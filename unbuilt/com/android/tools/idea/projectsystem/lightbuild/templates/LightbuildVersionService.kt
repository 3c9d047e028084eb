/*
 * Works out which lightbuild versions a new project can use, and which one is the default. On
 * construction it starts one background job on the IO dispatcher. That job loads the SDK
 * repository and parses the installed and remote packages under the lightbuild prefix. It merges
 * them with the bundled version list and, when running from sources, the current version. Each
 * version gets a status, the list is sorted by version, and the highest one becomes the default.
 * Callers await newProjectVersions, which completes once per service instance.
 */
package com.android.tools.idea.projectsystem.lightbuild.templates

import com.android.repository.api.RepoManager
import com.android.repository.api.RepoPackage
import com.android.tools.idea.progress.StudioLoggerProgressIndicator
import com.android.tools.idea.projectsystem.lightbuild.templates.LightbuildVersionService.NewProjectLightbuildVersion.Status.DEV
import com.android.tools.idea.projectsystem.lightbuild.templates.LightbuildVersionService.NewProjectLightbuildVersion.Status.INSTALLED_LOCAL_ONLY
import com.android.tools.idea.projectsystem.lightbuild.templates.LightbuildVersionService.NewProjectLightbuildVersion.Status.INSTALLED_PUBLISHED
import com.android.tools.idea.projectsystem.lightbuild.templates.LightbuildVersionService.NewProjectLightbuildVersion.Status.PUBLISHED
import com.android.tools.idea.sdk.AndroidSdks
import com.android.tools.idea.sdk.StudioDownloader
import com.android.tools.idea.sdk.StudioSettingsController
import com.android.tools.idea.util.StudioPathManager
import com.android.tools.lightbuild.internal.api.LightbuildVersion
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

@Service
class LightbuildVersionService(coroutineScope: CoroutineScope) {
  data class NewProjectLightbuildVersion(
    val version: LightbuildVersion,
    val status: Status,
  ) : Comparable<NewProjectLightbuildVersion> {
    /**
     * Declaration order matters because compareTo uses the ordinal as a tie-breaker, so DEV sorts
     * lowest and PUBLISHED highest.
     */
    enum class Status {
      DEV,
      INSTALLED_PUBLISHED,
      INSTALLED_LOCAL_ONLY,
      PUBLISHED,
    }

    /**
     * Orders by version first, then by status ordinal; for the same version, a DEV entry sorts
     * before a PUBLISHED one.
     */
    override fun compareTo(other: NewProjectLightbuildVersion): Int =
      compareBy<NewProjectLightbuildVersion>(NewProjectLightbuildVersion::version, NewProjectLightbuildVersion::status)
        .compare(this, other)

    override fun toString(): String = buildString {
      append(version)
      when (status) {
        Status.DEV -> append(" (local development)")
        Status.INSTALLED_LOCAL_ONLY -> append(" (installed, not published)")
        Status.INSTALLED_PUBLISHED -> append(" (installed)")
        Status.PUBLISHED -> Unit
      }
    }
  }

  class NewProjectVersions(
    val default: NewProjectLightbuildVersion,
    val all: Set<NewProjectLightbuildVersion>,
  )

  val newProjectVersions: Deferred<NewProjectVersions> =
    coroutineScope.async {
      withContext(Dispatchers.IO) {
        val progress = StudioLoggerProgressIndicator(LightbuildVersionService::class.java)
        val sdkHandler = AndroidSdks.getInstance().tryToChooseSdkHandler()
        val repoManager = sdkHandler.getRepoManager(progress)
        // loadSynchronously blocks, which is why this runs on Dispatchers.IO; it must finish
        // before the packages are read below.
        @Suppress("UnstableApiUsage")
        repoManager.loadSynchronously(
          /* cacheExpirationMs = */ RepoManager.DEFAULT_EXPIRATION_PERIOD_MS,
          progress,
          StudioDownloader(),
          StudioSettingsController.getInstance(),
        )

        val repoPackages = repoManager.packages
        val localVersions =
          lightbuildVersions(repoPackages.getLocalPackagesForPrefix(LIGHTBUILD_SDK_PACKAGE_PREFIX))
        val remoteVersions =
          lightbuildVersions(repoPackages.getRemotePackagesForPrefix(LIGHTBUILD_SDK_PACKAGE_PREFIX))
        val devVersion =
          if (StudioPathManager.isRunningFromSources()) setOf(LightbuildVersion.CURRENT) else setOf()

        // Adding sets removes duplicate versions before a status is assigned, so each version
        // yields exactly one entry.
        val allVersions =
          (localVersions + remoteVersions + staticKnownPublishedVersions + devVersion)
            .map { version ->
              val status =
                if (localVersions.contains(version)) {
                  // An installed version that also appears remotely or in the bundled list is
                  // INSTALLED_PUBLISHED; otherwise it is INSTALLED_LOCAL_ONLY. A version that is
                  // not installed is DEV only if it is the current version while running from
                  // sources; all others are PUBLISHED.
                  if (
                    !remoteVersions.contains(version) && !staticKnownPublishedVersions.contains(version)
                  )
                    INSTALLED_LOCAL_ONLY
                  else INSTALLED_PUBLISHED
                } else if (devVersion.contains(version)) DEV else PUBLISHED
              NewProjectLightbuildVersion(version, status)
            }
            .sortedBy { it.version }
            .toSet()
        // toSet keeps the sorted order, so last() is the highest version; an empty set would make
        // last() throw NoSuchElementException.
        NewProjectVersions(allVersions.last(), allVersions)
      }
    }

  /**
   * Strips the prefix plus its trailing semicolon from each package path before parsing; paths
   * that do not parse are dropped.
   */
  private fun lightbuildVersions(packages: Collection<RepoPackage>): Set<LightbuildVersion> =
    packages
      .mapNotNull { repoPackage ->
        LightbuildVersion.tryParse(repoPackage.path.removePrefix(LIGHTBUILD_SDK_PACKAGE_PREFIX_WITH_TRAILING))
      }
      .toSet()

  companion object {
    private const val LIGHTBUILD_SDK_PACKAGE_PREFIX = "build;lightbuild"
    // The prefix without the semicolon is used to query packages, and the one with it is used to
    // strip paths.
    private const val LIGHTBUILD_SDK_PACKAGE_PREFIX_WITH_TRAILING = "build;lightbuild;"

    // Versions listed in the bundled previous-versions.txt resource.
    val staticKnownPublishedVersions: Set<LightbuildVersion> by
      lazy {
        // Read once, on first access; the !! throws if the resource is missing, and lines that do
        // not parse are skipped.
        InputStreamReader(
            this@Companion.javaClass.classLoader.getResourceAsStream("previous-versions.txt")!!,
            Charsets.UTF_8,
          )
          .readLines()
          .mapNotNull { LightbuildVersion.tryParse(it) }
          .toSet()
      }

    // Returns the IntelliJ-managed service instance, so there is one shared newProjectVersions
    // job.
    fun getInstance(): LightbuildVersionService = service()
  }
}
