/*
 * Finds the workspace root through TargetResolver, reads project.lightbuild.yaml from that
 * directory with YamlParser, and builds a LumeConfig from the root and lightbuild.version. An
 * IllegalStateException is thrown when no root is found, or when lightbuild.version or
 * build.java.version is absent; the Java version must be present but is not placed in the result.
 */
package org.melrator.android.cli.config

import java.io.File
import org.melrator.android.cli.target.TargetResolver

object LumeConfigParser {

    fun findWorkspaceRoot(startDir: File): File? {
        return TargetResolver.findWorkspaceRoot(startDir)
    }

    fun parseProjectConfig(projectDir: File): LumeConfig {
        val lightbuildRoot = findWorkspaceRoot(projectDir)
            ?: throw IllegalStateException("The project.lightbuild.yaml file was not found in '${projectDir.absolutePath}' or any parent directories.")

        val yamlFile = File(lightbuildRoot, "project.lightbuild.yaml")
        // The parsed YAML is read as nested maps: each lookup is a safe cast, so a missing or
        // non-map section becomes null and ends in the matching exception below.
        val data = YamlParser.parseGeneric(yamlFile)

        val lightbuild = data["lightbuild"] as? Map<*, *>
        val version = lightbuild?.get("version")?.toString()
            ?: throw IllegalStateException("The lightbuild.version is missing in project.lightbuild.yaml")

        val build = data["build"] as? Map<*, *>
        val javaSpec = build?.get("java") as? Map<*, *>
        javaSpec?.get("version")?.toString()
            ?: throw IllegalStateException("The build.java.version is missing in project.lightbuild.yaml")

        return LumeConfig(
            lightbuildRoot,
            version
        )
    }
}
