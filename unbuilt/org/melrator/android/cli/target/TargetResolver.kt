/*
 * Turns command-line target strings into TargetAddress values relative to a workspace root, and
 * expands wildcard addresses into lists of module addresses. A workspace root is a directory
 * holding project.lightbuild.yaml, and a module is a directory holding lightbuild.yaml. The flow
 * is: resolveWorkspaceRoot locates the root, isTargetCandidate decides whether an argument is a
 * target at all, resolve maps it to an address, and expand or expandWildcard turns wildcards into
 * concrete modules. resolve mostly canonicalizes a path, checks it lies under the root, converts
 * it to a root-relative forward-slash path and passes that to TargetAddressParser. The object
 * keeps no mutable state.
 */
package org.melrator.android.cli.target

import java.io.File
import java.util.Locale

object TargetResolver {
    /**
     * Every path comparison here goes through this helper. canonicalFile resolves symlinks and may
     * throw; the fallback only removes "." and ".." lexically, so links are not followed in that
     * case.
     */
    private fun getCanonicalFileSafe(file: File): File {
        return try {
            file.canonicalFile
        } catch (e: Exception) {
            file.absoluteFile.normalize()
        }
    }

    /**
     * Checks if the given file is contained within the workspace root directory tree.
     */
    private fun isWithinWorkspace(file: File, root: File): Boolean {
        // Path.startsWith compares whole name elements, so /ws2/x is not inside /ws even though
        // the strings share a prefix. The root itself counts as inside.
        val filePath = getCanonicalFileSafe(file).toPath().toAbsolutePath().normalize()
        val rootPath = getCanonicalFileSafe(root).toPath().toAbsolutePath().normalize()
        return filePath.startsWith(rootPath)
    }

    /**
     * Walks up the file system to find the root directory containing `project.lightbuild.yaml`.
     */
    fun findWorkspaceRoot(startDir: File): File? {
        // The start directory is canonicalized first so parentFile climbs real ancestors. A
        // relative File such as "." has a null parentFile and would stop the search at once. The
        // loop ends when the filesystem root's parent is null.
        var current: File? = getCanonicalFileSafe(startDir)
        while (current != null) {
            if (File(current, "project.lightbuild.yaml").exists()) {
                return current
            }
            current = current.parentFile
        }
        return null
    }

    /**
     * Resolves the workspace root from current CWD, with fallback to an absolute target path.
     */
    fun resolveWorkspaceRoot(cwd: File, rawTarget: String? = null): File {
        // 1. Try from CWD upwards
        val rootFromCwd = findWorkspaceRoot(cwd)
        // A root found from the cwd wins, even when an absolute target points into some other
        // workspace.
        if (rootFromCwd != null) {
            return rootFromCwd
        }

        // 2. Absolute path fallback
        if (!rawTarget.isNullOrBlank()) {
            val targetFile = File(rawTarget.trim())
            // Only absolute targets are used for the fallback. If the target is a file, its own
            // check fails and the search continues upward from its parent.
            if (targetFile.isAbsolute) {
                val root = findWorkspaceRoot(targetFile)
                if (root != null) {
                    return root
                }
            }
        }

        // The message names only the cwd, even when an absolute target was also searched.
        throw IllegalStateException("The project.lightbuild.yaml file was not found in '${cwd.absolutePath}' or any parent directories.")
    }

    /**
     * Determines if a string is a valid build target argument rather than a lifecycle command or flag.
     */
    fun isTargetCandidate(rawTarget: String, cwd: File, workspaceRoot: File): Boolean {
        val trimmed = rawTarget.trim()
        // Flags are rejected before anything else. A leading colon is the in-module shorthand and
        // is accepted without further checks.
        if (trimmed.isEmpty() || trimmed.startsWith("-")) return false
        if (trimmed.startsWith(":")) return true
        if (trimmed == "..." || trimmed.endsWith("/...") || trimmed.endsWith("\\...")) return true

        val normalized = trimmed.replace('\\', '/')
        
        // Check for colon usage carefully (absolute Windows paths start with drive letter and colon)
        val hasWindowsDrive = normalized.length >= 2 && normalized[0].isLetter() &&
                normalized[1] == ':' && (normalized.length == 2 || normalized[2] == '/')
        // A leading drive such as "C:" or "C:/ws/app" is set aside so its colon is not read as a
        // target separator. For example, "lib:foo" contains a colon and is accepted, while
        // "C:/ws/app" falls through to the later checks.
        val pathWithoutDrive = if (hasWindowsDrive) normalized.substring(2) else normalized
        if (pathWithoutDrive.contains(':')) return true

        // Check for artifact and source file extensions
        val lastSegment = normalized.substringAfterLast('/')
        // With no dot, the extension is "". Lowercasing with Locale.ROOT lets "app.APK" match
        // "apk".
        val ext = lastSegment.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val artifactExtensions = setOf("apk", "aar", "aab", "jar")
        if (ext in artifactExtensions) return true

        val sourceExtensions = setOf("kt", "java")
        if (ext in sourceExtensions) {
            // Source files count only under a src directory. For example, "app/src/main/Foo.kt" is
            // accepted, but a bare "Foo.kt" falls through to the filesystem checks.
            if (normalized.contains("/src/") || normalized.startsWith("src/")) {
                return true
            }
        }

        // Check filesystem existence (is it a module directory?)
        val asCwdRelative = getCanonicalFileSafe(File(cwd, trimmed))
        if (asCwdRelative.isDirectory && isWithinWorkspace(asCwdRelative, workspaceRoot)) return true

        val asRootRelative = getCanonicalFileSafe(File(workspaceRoot, trimmed))
        if (asRootRelative.isDirectory && isWithinWorkspace(asRootRelative, workspaceRoot)) return true

        val asAbsolute = getCanonicalFileSafe(File(trimmed))
        // The isAbsolute guard stops a relative string from being resolved a third time against
        // the process working directory.
        if (File(trimmed).isAbsolute && asAbsolute.isDirectory && isWithinWorkspace(asAbsolute, workspaceRoot)) return true

        return false
    }

    /**
     * These names must match a directory name exactly. isPrunableDirectory also prunes any name
     * starting with "." or "bazel-".
     */
    private val PRUNABLE_DIR_NAMES = setOf(
        "build",
        "node_modules",
        "out",
        "bin",
        "target",
        "dist"
    )

    private fun isPrunableDirectory(dir: File): Boolean {
        val name = dir.name
        return name.startsWith(".") || name.startsWith("bazel-") || name in PRUNABLE_DIR_NAMES
    }

    /**
     * Walks the file tree rooted at the parsed wildcard's directoryPath, discovering
     * all Lightbuild modules (folders containing lightbuild.yaml) dynamically.
     */
    fun expandWildcard(wildcard: TargetAddress.Wildcard, workspaceRoot: File): List<TargetAddress.Module> {
        // An empty directoryPath means the whole workspace.
        val normRoot = getCanonicalFileSafe(workspaceRoot)
        val searchDir = if (wildcard.directoryPath.isEmpty()) {
            normRoot
        } else {
            getCanonicalFileSafe(File(normRoot, wildcard.directoryPath))
        }

        // Existence is checked before containment, so a missing directory that also escapes the
        // root is reported as missing.
        if (!searchDir.exists() || !searchDir.isDirectory) {
            throw IllegalArgumentException("Wildcard directory '${wildcard.directoryPath}' does not exist in workspace '${normRoot.path}'.")
        }

        if (!isWithinWorkspace(searchDir, normRoot)) {
            throw IllegalArgumentException("Wildcard directory '${wildcard.directoryPath}' is outside the active workspace at '${normRoot.path}'.")
        }

        val discovered = mutableListOf<TargetAddress.Module>()
        
        // Check if the searchDir itself is a module
        val selfBuildFile = File(searchDir, "lightbuild.yaml")
        // The search directory is added here because the walk's filter excludes the search root.
        // At the workspace root its relative path is "".
        if (selfBuildFile.exists()) {
            val relPath = searchDir.relativeTo(normRoot).invariantSeparatorsPath
            discovered.add(TargetAddress.Module(modulePath = relPath))
        }

        // Walk the file tree for nested modules
        val searchPath = searchDir.toPath()
        // When onEnter returns false, that directory and its whole subtree are skipped. The search
        // root is always entered, even if it is named like "build". The walk does not stop at a
        // module, so modules nested inside modules are also collected.
        searchDir.walkTopDown()
            .onEnter { dir ->
                // Prune prunable directories or hidden directories, except the search root itself
                dir.toPath() == searchPath || !isPrunableDirectory(dir)
            }
            .filter { it.isDirectory && it.toPath() != searchPath }
            .filter { File(it, "lightbuild.yaml").exists() }
            .forEach { moduleDir ->
                val relPath = moduleDir.relativeTo(normRoot).invariantSeparatorsPath
                discovered.add(TargetAddress.Module(modulePath = relPath))
            }

        if (discovered.isEmpty()) {
            // This rebuilds the wildcard text for the error, for example "libs/..." or "...".
            val targetLabel = if (wildcard.directoryPath.isEmpty()) "..." else "${wildcard.directoryPath}/..."
            throw IllegalArgumentException("No Lightbuild modules containing 'lightbuild.yaml' were found under '$targetLabel'.")
        }

        // Sort discovered modules by path to ensure stable ordering
        return discovered.sortedBy { it.modulePath }
    }

    /**
     * Expands a TargetAddress into a list of concrete TargetAddresses.
     * Module addresses are returned as a singleton list, and wildcards are expanded dynamically.
     */
    fun expand(address: TargetAddress, workspaceRoot: File): List<TargetAddress> {
        // Only Wildcard is expanded; every other address comes back unchanged as a one-element
        // list.
        return when (address) {
            is TargetAddress.Wildcard -> expandWildcard(address, workspaceRoot)
            else -> listOf(address)
        }
    }

    /**
     * A path that exists but is not a directory passes without error. A directory without
     * lightbuild.yaml always throws; the message differs depending on whether a descendant module
     * exists.
     */
    private fun validateModuleDirectory(targetDir: File, rawTarget: String) {
        if (!targetDir.exists()) {
            throw IllegalArgumentException("Module directory '$rawTarget' does not exist.")
        }
        if (targetDir.isDirectory) {
            val buildFile = File(targetDir, "lightbuild.yaml")
            if (!buildFile.exists()) {
                val targetPath = targetDir.toPath()
                // This uses the same pruning as expandWildcard. any stops at the first module it
                // finds.
                val hasChildModules = targetDir.walkTopDown()
                    .onEnter { dir -> dir.toPath() == targetPath || !isPrunableDirectory(dir) }
                    .filter { it.isDirectory && it.toPath() != targetPath }
                    .any { File(it, "lightbuild.yaml").exists() }

                if (hasChildModules) {
                    // For example, "libs" suggests "libs/...", and "libs/" also suggests
                    // "libs/..." without a doubled slash.
                    val suggested = if (rawTarget.endsWith("/")) "${rawTarget}..." else "$rawTarget/..."
                    throw IllegalArgumentException(
                        "Directory '$rawTarget' is a grouping folder and not a module (missing 'lightbuild.yaml'). " +
                        "Did you mean '$suggested' to target all submodules?"
                    )
                } else {
                    throw IllegalArgumentException("Directory '$rawTarget' is not a Lightbuild module (missing 'lightbuild.yaml').")
                }
            }
        }
    }

    /**
     * The checks run in a fixed order: default, "//", in-module shorthand, absolute path, relative
     * Path:Target, "...", relative wildcard, and finally a plain relative module. The order
     * matters because several forms contain colons or separators that an earlier branch would
     * otherwise claim.
     */
    fun resolve(rawTarget: String?, cwd: File, workspaceRoot: File): TargetAddress {
        val normCwd = getCanonicalFileSafe(cwd)
        val normRoot = getCanonicalFileSafe(workspaceRoot)

        // A missing or blank argument, or ".", means "whatever the cwd is": the whole workspace at
        // the root, otherwise the cwd as a module.
        if (rawTarget.isNullOrBlank() || rawTarget == ".") {
            // Default 1: Workspace root = wildcard, everything
            if (normCwd.canonicalPath == normRoot.canonicalPath) {
                return TargetAddress.Wildcard(directoryPath = "")
            }
            
            if (!isWithinWorkspace(normCwd, normRoot)) {
                throw IllegalArgumentException("Current working directory '${normCwd.path}' is outside the active workspace '${normRoot.path}'.")
            }

            // Default 2: Current working directory = module
            val relPath = normCwd.relativeTo(normRoot).invariantSeparatorsPath
            // The root-relative path is used both in the error message and as the parser input.
            // For example, cwd root/app gives "app".
            validateModuleDirectory(normCwd, relPath)
            return TargetAddressParser.parse(relPath)
        }

        val trimmed = rawTarget.trim()

        // Check for illegal Bazel labels starting with '//'
        if (trimmed.startsWith("//")) {
            // For example, "//app:lib" is rejected with the suggestion "app:lib".
            throw IllegalArgumentException("Target address '$rawTarget' starts with '//' which is not supported. Use modern target notation without '//' (e.g. '${trimmed.removePrefix("//")}').")
        }

        // Shorthand 1: Relative to current module (e.g. :String, :thrown-exceptions)
        if (trimmed.startsWith(":")) {
            // At the root there is no module to prefix, so the result would be a bare ":name".
            if (normCwd.canonicalPath == normRoot.canonicalPath) {
                throw IllegalArgumentException("In-module target shorthand '$rawTarget' cannot be used at the workspace root. Specify the module path (e.g. 'lib$rawTarget').")
            }
            if (!isWithinWorkspace(normCwd, normRoot)) {
                throw IllegalArgumentException("Current working directory '${normCwd.path}' is outside the active workspace '${normRoot.path}'.")
            }
            val moduleRelPath = normCwd.relativeTo(normRoot).invariantSeparatorsPath
            // For example, with cwd root/app/core, ":test" becomes "app/core:test".
            return TargetAddressParser.parse("$moduleRelPath$trimmed")
        }

        // Unlike isTargetCandidate, backslashes are not normalized here, so the character after
        // the drive may be either separator.
        val hasWindowsDrive = trimmed.length >= 2 && trimmed[0].isLetter() &&
                trimmed[1] == ':' && (trimmed.length == 2 || trimmed[2] == '\\' || trimmed[2] == '/')

        val targetFile = File(trimmed)
        if (targetFile.isAbsolute) {
            // The search starts after a drive prefix, so "C:\ws\app:lib" splits into "C:\ws\app"
            // and "lib". On Unix, "/ws/app:lib" splits at the first colon.
            val colonIndex = if (hasWindowsDrive) {
                trimmed.indexOf(':', startIndex = 2)
            } else {
                trimmed.indexOf(':')
            }
            if (colonIndex >= 0) {
                val pathPart = trimmed.substring(0, colonIndex)
                val targetName = trimmed.substring(colonIndex + 1)
                val normTargetDir = getCanonicalFileSafe(File(pathPart))
                if (!isWithinWorkspace(normTargetDir, normRoot)) {
                    throw IllegalArgumentException("Target path '$rawTarget' is outside the active workspace at '${normRoot.path}'.")
                }
                val relDir = normTargetDir.relativeTo(normRoot).invariantSeparatorsPath
                // A target directly in the root becomes ":name".
                val combined = if (relDir.isEmpty()) ":$targetName" else "$relDir:$targetName"
                return TargetAddressParser.parse(combined)
            }
            // An absolute directory ending in "/..." is a wildcard over that directory.
            val isWildcard = trimmed.endsWith("/...") || trimmed.endsWith("\\...")
            // dropLast(3) removes "..." and leaves a trailing separator, for example "/ws/app/",
            // which File drops.
            val normTargetFile = getCanonicalFileSafe(if (isWildcard) File(trimmed.dropLast(3)) else targetFile)
            if (!isWithinWorkspace(normTargetFile, normRoot)) {
                throw IllegalArgumentException("Target path '$rawTarget' is outside the active workspace at '${normRoot.path}'.")
            }
            val relPath = normTargetFile.relativeTo(normRoot).invariantSeparatorsPath
            // An absolute path equal to the root becomes the whole-workspace wildcard, with or
            // without "/...".
            if (relPath.isEmpty()) {
                return TargetAddress.Wildcard(directoryPath = "")
            }
            if (isWildcard) {
                return TargetAddress.Wildcard(directoryPath = relPath)
            }
            // Validate that the directory is a module
            validateModuleDirectory(normTargetFile, trimmed)
            return TargetAddressParser.parse(relPath)
        }

        // Shorthand 2: Path:Target (e.g. modules/base:String)
        val colonIndex = if (hasWindowsDrive) {
            trimmed.indexOf(':', startIndex = 2)
        } else {
            trimmed.indexOf(':')
        }
        if (colonIndex >= 0) {
            val pathPart = trimmed.substring(0, colonIndex)
            val targetName = trimmed.substring(colonIndex + 1)

            // The path part is resolved against the cwd, not the root. For example, cwd root/app
            // with "../lib:x" gives "lib:x".
            val resolvedDir = getCanonicalFileSafe(File(normCwd, pathPart))
            if (!isWithinWorkspace(resolvedDir, normRoot)) {
                throw IllegalArgumentException("Target path '$rawTarget' resolves to '${resolvedDir.path}' which is outside the active workspace at '${normRoot.path}'.")
            }
            val relDir = resolvedDir.relativeTo(normRoot).invariantSeparatorsPath
            val fullTarget = if (relDir.isEmpty()) ":$targetName" else "$relDir:$targetName"
            return TargetAddressParser.parse(fullTarget)
        }

        // Wildcard: exactly "..."
        if (trimmed == "...") {
            // "..." covers the cwd's subtree, or everything when the cwd is the root.
            if (normCwd.canonicalPath == normRoot.canonicalPath) {
                return TargetAddress.Wildcard(directoryPath = "")
            }
            val relDir = normCwd.relativeTo(normRoot).invariantSeparatorsPath
            return TargetAddress.Wildcard(directoryPath = relDir)
        }

        // Wildcard: relative directory path ending with "/..." or "\..."
        if (trimmed.endsWith("/...") || trimmed.endsWith("\\...")) {
            // Existence is not checked here; expandWildcard checks it when the wildcard is
            // expanded.
            val dirPart = trimmed.removeSuffix("/...").removeSuffix("\\...")
            val resolvedDir = getCanonicalFileSafe(File(normCwd, dirPart))
            if (!isWithinWorkspace(resolvedDir, normRoot)) {
                throw IllegalArgumentException("Target path '$rawTarget' resolves to '${resolvedDir.path}' which is outside the active workspace at '${normRoot.path}'.")
            }
            val relDir = resolvedDir.relativeTo(normRoot).invariantSeparatorsPath
            return TargetAddress.Wildcard(directoryPath = relDir)
        }

        // Module: relative directory path
        val resolvedFile = getCanonicalFileSafe(File(normCwd, trimmed))
        if (!isWithinWorkspace(resolvedFile, normRoot)) {
            throw IllegalArgumentException("Target path '$rawTarget' resolves to '${resolvedFile.path}' which is outside the active workspace at '${normRoot.path}'.")
        }
        val relPath = resolvedFile.relativeTo(normRoot).invariantSeparatorsPath
        val parsed = TargetAddressParser.parse(relPath)
        // Directory validation runs only for a Module with a non-empty path. Any other parse
        // result, including one from a path equal to the root, is returned unchecked.
        if (parsed is TargetAddress.Module && parsed.modulePath.isNotEmpty()) {
            validateModuleDirectory(resolvedFile, trimmed)
        }
        return parsed
    }
}
