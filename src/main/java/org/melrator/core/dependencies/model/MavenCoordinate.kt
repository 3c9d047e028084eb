package org.melrator.core.dependencies.model

/** An artifact without its version, written `groupId:artifactId`. */
data class MavenCoordinate(val groupId: String, val artifactId: String) {
    override fun toString() = "$groupId:$artifactId"

    /** The folder of a version in the Maven layout, e.g. `com/example/lib/1.0`. */
    fun path(version: String) = "${groupId.replace('.', '/')}/$artifactId/$version"
}
