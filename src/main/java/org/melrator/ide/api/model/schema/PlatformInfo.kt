package org.melrator.ide.api.model.schema

/** What a source set module builds for; serialized polymorphically (see ModelExporter.writeToYaml). */
interface PlatformInfo {
    val targetName: String
}
