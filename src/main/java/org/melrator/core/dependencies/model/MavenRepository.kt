package org.melrator.core.dependencies.model

import java.net.URI

/** A Maven repository in the standard layout; a folder on this machine is a `file:` URI. */
data class MavenRepository(val name: String, val uri: URI) {
    fun resolve(path: String): URI = URI(uri.toString().trimEnd('/') + "/" + path)
}
