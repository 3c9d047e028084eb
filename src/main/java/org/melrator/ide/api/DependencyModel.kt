package org.melrator.ide.api

import org.melrator.ide.api.model.schema.DependencyInfo

/** The dependencies of one lockfile scope (a source set) of a module. */
interface ScopedDependenciesModel {
    val scopeName: String
    val dependencies: List<DependencyModel>
}

/** A module or Maven dependency; the paths of a Maven one point into the cache. */
interface DependencyModel {
    val id: String
    val requestedVersion: String?
    val resolvedVersion: String?
    val url: String?
    val sha256: String?
    val cachePath: String?
    val extracted: String?
    val scope: DependencyInfo.Scope
    val exported: Boolean
    val absoluteCachePath: String?
    val extractedAbsolutePath: String?
}
