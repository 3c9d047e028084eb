/*
 * Holds one dependency's resolved metadata and turns its relative cache and extraction paths into
 * absolute ones by resolving them against a shared, settable cache root.
 */
package org.melrator.ide.impl

import com.android.tools.lightbuild.private_.api.LumeCache
import java.io.File
import org.melrator.ide.api.DependencyModel
import org.melrator.ide.api.model.schema.DependencyInfo

data class DependencyModelImpl(
    override val id: String,
    override val requestedVersion: String?,
    override val resolvedVersion: String?,
    override val url: String?,
    override val sha256: String?,
    override val cachePath: String?,
    override val extracted: String? = null,
    override val scope: DependencyInfo.Scope = DependencyInfo.Scope.COMPILE,
    override val exported: Boolean = false
) : DependencyModel {

    /**
     * Null when cachePath is null; cacheDir is read on each access, so a later change to it is
     * reflected here.
     */
    override val absoluteCachePath: String?
        get() = cachePath?.let { cacheDir.resolve(it).absolutePath }

    override val extractedAbsolutePath: String?
        get() = extracted?.let { cacheDir.resolve(it).absolutePath }

    val cachedLocation: File?
        get() = cachePath?.let { cacheDir.resolve(it) }

    /**
     * Shared by every instance, so reassigning it changes the absolute paths that all instances
     * report.
     */
    companion object {
        /** Root directory that cache paths are resolved against. */
        var cacheDir: File = LumeCache.getCacheDir()
    }
}
