/*
 * Turns a raw target address into one TargetAddress variant: ExplicitArtifact, SubTarget,
 * Wildcard, SourceFile or Module. The input is trimmed and backslashes become slashes, then a
 * leading "./" or "//", doubled slashes and ".." segments throw IllegalArgumentException. A colon
 * selects the module:target form. Otherwise the path shape decides, tested in this order: wildcard
 * suffix, source extension, artifact extension, known subtarget noun, and finally a plain module.
 * Each module part is checked against VALID_MODULE_REGEX before a result is returned.
 */
package org.melrator.android.cli.target

object TargetAddressParser {

    /**
     * Final path segments that, with a non-empty parent, are read as subtargets instead of
     * modules; matching is case-sensitive.
     */
    private val KNOWN_SUBTARGET_NOUNS = setOf("hostTest", "deviceTest", "androidTest", "test")
    /**
     * Compared against the lowercased extension, so "Foo.KT" also counts as a source file.
     */
    private val SOURCE_EXTENSIONS = setOf("kt", "java")

    // Source directory markers that define the boundary of a test set directory
    private val TEST_SOURCE_DIR_REGEX = Regex("^src/(test|androidTest|testFixtures)/")

    /**
     * Accepts either a drive prefix such as "C:" or a first name segment, followed by
     * slash-separated segments of letters, digits, '_', '.' and '-'; the lookaheads reject any
     * segment that begins with two dots.
     */
    private val VALID_MODULE_REGEX = Regex("^([a-zA-Z]:|(?!\\.{2,})[a-zA-Z0-9_.-]+)(/(?!\\.{2,})[a-zA-Z0-9_.-]+)*$")

    private fun validateModulePath(modulePath: String, raw: String) {
        // An empty module path stands for the workspace root and skips the regex.
        if (modulePath.isNotEmpty() && !VALID_MODULE_REGEX.matches(modulePath)) {
            throw IllegalArgumentException(
                "Invalid module path '$modulePath' in target address '$raw'."
            )
        }
    }

    fun parse(raw: String): TargetAddress {
        if (raw.isBlank()) {
            throw IllegalArgumentException("Target address cannot be blank")
        }

        // Example: " app\\src\\Main.kt " becomes "app/src/Main.kt" before any check runs.
        val normalized = raw.trim().replace('\\', '/')

        // Leading "./" and "//" are rejected rather than stripped; the message suggests the
        // stripped form.
        if (normalized.startsWith("./")) {
            throw IllegalArgumentException(
                "Target address '$raw' starts with './' which is not supported. " +
                "Use standard relative paths without './' (e.g. '${normalized.removePrefix("./")}')."
            )
        }
        if (normalized.startsWith("//")) {
            throw IllegalArgumentException(
                "Target address '$raw' starts with '//' which is not supported. " +
                "Use modern target notation without '//' (e.g. '${normalized.removePrefix("//")}')."
            )
        }

        // Preserve Windows drive letter (e.g. "C:/path" -> drivePrefix="C:", remainder="/path")
        val hasWindowsDrive = normalized.length >= 2 && normalized[0].isLetter() && normalized[1] == ':' &&
                (normalized.length == 2 || normalized[2] == '/')
        // A drive is a letter and a colon followed by a slash or the end, so "C:/x" qualifies but
        // "app:lib" does not; splitting it off keeps its colon from being read as the target
        // separator.
        val drivePrefix = if (hasWindowsDrive) normalized.substring(0, 2) else ""
        val pathWithoutDrive = if (hasWindowsDrive) normalized.substring(2) else normalized

        if (pathWithoutDrive.contains("//")) {
            throw IllegalArgumentException(
                "Target address '$raw' contains consecutive slashes '//' which is not supported."
            )
        }

        val segments = pathWithoutDrive.split('/')
        // Only a whole ".." segment is refused; a name such as "a..b" passes this check.
        if (segments.contains("..")) {
            throw IllegalArgumentException(
                "Target address '$raw' contains directory traversal '..' which is not supported in target addresses."
            )
        }

        // The first colon splits module from target, so "app:lib:x" gives the target "lib:x".
        val colonIndex = pathWithoutDrive.indexOf(':')
        if (colonIndex >= 0) {
            // The drive is put back on the module and outer slashes are trimmed: "C:/proj/app:lib"
            // gives module "C:/proj/app" and target "lib".
            val rawModulePart = (drivePrefix + pathWithoutDrive.substring(0, colonIndex)).trim('/')
            val targetPart = pathWithoutDrive.substring(colonIndex + 1).trim()
            if (targetPart.isBlank()) {
                throw IllegalArgumentException("Target name after ':' cannot be blank in '$raw'.")
            }
            if (targetPart.contains('/') || targetPart.contains('\\')) {
                throw IllegalArgumentException("Target name after ':' cannot contain path separators in '$raw'.")
            }
            // Both ".:foo" and ":foo" address the root module.
            val modulePart = if (rawModulePart == ".") "" else rawModulePart
            validateModulePath(modulePart, raw)
            // An extension known to ArtifactKind gives an explicit artifact; any other suffix, or
            // no dot at all, gives a subtarget.
            val ext = targetPart.substringAfterLast('.', "")
            val artifactKind = ArtifactKind.fromExtension(ext)
            return if (artifactKind != null) {
                TargetAddress.ExplicitArtifact(modulePart, targetPart, artifactKind)
            } else {
                TargetAddress.SubTarget(modulePart, targetPart)
            }
        }

        // Without a colon, "", "." and "/" all collapse to the empty root path.
        var cleanPath = (drivePrefix + pathWithoutDrive).trim('/')
        if (cleanPath == "." || cleanPath.isEmpty()) cleanPath = ""

        // "..." alone gives Wildcard(""), while "a/b/..." gives Wildcard("a/b").
        if (cleanPath == "..." || cleanPath.endsWith("/...")) {
            val dir = cleanPath.removeSuffix("/...").removeSuffix("...")
            validateModulePath(dir, raw)
            return TargetAddress.Wildcard(dir)
        }

        val lastSlash = cleanPath.lastIndexOf('/')
        val lastSegment = if (lastSlash >= 0) cleanPath.substring(lastSlash + 1) else cleanPath
        val parentPath = if (lastSlash >= 0) cleanPath.substring(0, lastSlash) else ""
        // Only the last segment's extension counts, so "dir.v2/app" has no extension.
        val ext = lastSegment.substringAfterLast('.', "")

        // Source file detection: extension is .kt or .java
        if (ext.lowercase() in SOURCE_EXTENSIONS) {
            // lastIndexOf picks the innermost "/src/" when the path contains more than one.
            val srcIndex = cleanPath.lastIndexOf("/src/")
            // Example: "app/src/test/FooTest.kt" splits into module "app" and source
            // "src/test/FooTest.kt"; a bare "Foo.kt" gives module "" and source "Foo.kt".
            val (modulePart, sourcePart) = when {
                srcIndex >= 0 -> Pair(
                    cleanPath.substring(0, srcIndex),
                    cleanPath.substring(srcIndex + 1) // "src/test/..."
                )
                cleanPath.startsWith("src/") -> Pair("", cleanPath)
                // No src/ segment: the parent path is the module, the file name the source
                else -> Pair(parentPath, lastSegment)
            }
            validateModulePath(modulePart, raw)
            // A file from the fallback branch has no "src/" prefix in its source part, so it is
            // never marked as a test.
            val isTest = TEST_SOURCE_DIR_REGEX.containsMatchIn(sourcePart)
            return TargetAddress.SourceFile(modulePart, sourcePart, isTest)
        }

        // Artifact file detection
        val artifactKind = ArtifactKind.fromExtension(ext)
        if (artifactKind != null) {
            // A bare artifact file is addressed by its directory as module and its file name as
            // target.
            validateModulePath(parentPath, raw)
            return TargetAddress.ExplicitArtifact(parentPath, lastSegment, artifactKind)
        }

        // Known subtarget nouns: last segment is a known subtarget noun AND there is a parent
        if (lastSegment in KNOWN_SUBTARGET_NOUNS && parentPath.isNotEmpty()) {
            // Without a parent, a lone "test" is not matched here and falls through to
            // Module("test").
            validateModulePath(parentPath, raw)
            return TargetAddress.SubTarget(parentPath, lastSegment)
        }

        // Fallback: the whole cleaned path is the module, so "app/feature" gives
        // Module("app/feature").
        validateModulePath(cleanPath, raw)
        return TargetAddress.Module(cleanPath)
    }
}
