/*
 * Models one dependency edge out of a source set module. The sealed target is either a module, an
 * Android library or a jar library, written under its serial name. Every kind reports a common
 * targetName and Scope, so readers can handle all three alike.
 */
package org.melrator.ide.api.model.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An edge from the source set module [from] to a module or library. */
@Serializable
data class DependencyInfo(val from: String, val target: DependencyTarget) {
    @Serializable
    sealed class DependencyTarget {
        /**
         * For the two library kinds this is their idePath.
         */
        abstract val targetName: String
        abstract val scope: Scope

        @Serializable
        @SerialName("module")
        data class Module(
            override val targetName: String,
            override val scope: Scope,
            val exported: Boolean = false,
        ) : DependencyTarget()

        @Serializable
        @SerialName("androidLibrary")
        data class AndroidLibrary(val idePath: String, override val scope: Scope, val exported: Boolean) : DependencyTarget() {
            override val targetName: String get() = idePath
        }

        @Serializable
        @SerialName("library")
        data class Library(val idePath: String, override val scope: Scope, val exported: Boolean) : DependencyTarget() {
            override val targetName: String get() = idePath
        }
    }

    enum class Scope { COMPILE, RUNTIME, PROVIDED }
}
