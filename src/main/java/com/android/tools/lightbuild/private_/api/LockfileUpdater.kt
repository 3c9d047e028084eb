/*
 * Runs one pass per module. createResolutionContext fixes the repository list for the project,
 * then updateLockfile builds a fresh Resolution, fills it with Maven roots and module references
 * per source set, calls resolve once, and renders the result with toYaml. Resolution carries all
 * state of that pass: selected versions, the first requested version of each artifact, parsed
 * POMs, and a failure flag that any step can set. resolve first walks POMs breadth-first to pick
 * versions, then fetches every selected artifact, then derives each source set's references from
 * the roots and the POM graph. Downloads and extractions go through .part files that are moved
 * into place only once complete.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.w3c.dom.Element
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/**
 * Resolves a module's Maven dependencies into its lockfile, `resolved.deps`.
 *
 * Each declared `group:artifact:version` is resolved transitively through the POMs of the
 * project's repositories (their compile and runtime dependencies), keeping the highest version of
 * each artifact. The artifacts are copied into the [LumeCache] with their sha256, and .aar files
 * are extracted there. A module dependency brings in the runtime dependencies of that module's
 * main source set from its own lockfile, so modules are updated dependencies first.
 */
public object LockfileUpdater {

  /**
   * UNCHANGED means the rendered lock equals the file on disk, and that file is left untouched.
   */
  public enum class UpdateResult { UPDATED, UNCHANGED, ERROR }

  /** What every module update of one project shares. [listener] gives the listener of a module folder. */
  public data class ResolutionContext(
    val projectDir: File,
    val listener: (moduleDir: File) -> ResolutionListener,
    val repositories: List<MavenRepository>,
    /** The parsed configs of the project's modules, by normalized module name. */
    val parsedConfigs: Map<String, Pair<ModuleConfig, Map<String, Any?>>> = emptyMap(),
  )

  private const val LOCKFILE = "resolved.deps"
  /**
   * Short repository names that the project config may use, each mapped to its repository URL.
   */
  private val wellKnown = mapOf(
    "mavenCentral" to "https://repo.maven.apache.org/maven2",
    "google" to "https://dl.google.com/dl/android/maven2",
  )

  /** Reads the repositories of the project's `project.lightbuild.yaml`. */
  public fun createResolutionContext(
    projectDir: File,
    reporter: ProblemReporter,
    listener: (moduleDir: File) -> ResolutionListener,
  ): ResolutionContext {
    val projectFile = File(projectDir, "project.lightbuild.yaml")
    // Without a project file, the repository list of a default ProjectConfig is used.
    val names =
      if (projectFile.exists()) YamlParser.parseProject(projectFile, reporter).first.repositories
      else ProjectConfig().repositories
    // A name that is neither well known nor a URL is taken as a folder relative to the project, so
    // repo under /w gives the file URI of /w/repo.
    val repositories = names.map { name ->
      val uri = wellKnown[name]?.let { URI(it) }
        ?: if (name.contains("://") || name.startsWith("file:")) URI(name) else projectDir.resolve(name).toURI()
      MavenRepository(name, uri)
    }
    // parsedConfigs stays empty here, so updateLockfile parses each module's yaml itself unless a
    // caller supplies parsed configs.
    return ResolutionContext(projectDir, listener, repositories)
  }

  /**
   * Resolves the module in [moduleDir] and writes its lockfile when the content changes. Problems
   * go to the module's ResolutionListener; then nothing is written and the answer is ERROR.
   */
  public fun updateLockfile(
    moduleDir: File,
    context: ResolutionContext,
    listener: HydrateListener,
    upgradeDependencies: Boolean,
    extractors: List<DependencyExtractor>,
  ): UpdateResult {
    // Resolution events for this module go to the listener the context gives for its folder; the
    // HydrateListener only receives the success message.
    val events = context.listener(moduleDir)
    // The module's path relative to the project, normalized, is the key into parsedConfigs:
    // /w/libs/core under /w gives libs/core.
    val moduleName = LumePaths.normalizeModuleName(moduleDir.relativeTo(context.projectDir).invariantSeparatorsPath)
    // Falls back to parsing the module's lightbuild.yaml. If that yields nothing, the update stops
    // with ERROR before anything is written.
    val rawConfig = context.parsedConfigs[moduleName]?.second
      ?: YamlParser.parseModule(File(moduleDir, "lightbuild.yaml"), events)?.second
      ?: return UpdateResult.ERROR
    val lockFile = File(moduleDir, LOCKFILE)
    try {
      val resolution = Resolution(context, events)
      // An id without a colon is a module reference. It is recorded with its own flags and also
      // brings in the other module's runtime dependencies. Any other id must be a
      // group:artifact:version coordinate.
      for ((sourceSet, deps) in YamlParser.extractAllDependencies(rawConfig, extractors)) {
        for (dep in deps) {
          if (LumePaths.isModuleReference(dep.id)) {
            resolution.moduleRefs.getOrPut(sourceSet) { mutableListOf() } += DependencyRef(module = dep.id, compileFlag = dep.compileFlag(), runtimeFlag = dep.runtimeFlag())
            resolution.addModuleRoots(sourceSet, dep)
          } else {
            resolution.addRoot(sourceSet, dep.id, dep.compileFlag(), dep.runtime)
          }
        }
      }
      // A failed resolution returns ERROR from inside the try, so the lockfile keeps its old
      // content.
      val text = toYaml(resolution.resolve() ?: return UpdateResult.ERROR)
      // Comparing rendered text lets an identical resolution skip the write. This relies on toYaml
      // producing the same text for the same lock.
      if (lockFile.exists() && lockFile.readText() == text) return UpdateResult.UNCHANGED
      lockFile.writeText(text)
    } catch (e: Exception) {
      // Any exception while reading, resolving or writing turns into ERROR, reported through the
      // module's events.
      events.onError("Cannot update ${lockFile.path}: ${e.message}", e)
      return UpdateResult.ERROR
    }
    listener.onNewMessage("Updated ${lockFile.path}")
    return UpdateResult.UPDATED
  }

  /**
   * exported wins over compile: an exported dependency is PUBLIC even when compile is false.
   */
  private fun RawDependency.compileFlag() = when {
    exported -> LockCompileFlag.PUBLIC
    compile -> LockCompileFlag.PRIVATE
    else -> LockCompileFlag.OFF
  }

  private fun RawDependency.runtimeFlag() = if (runtime) LockRuntimeFlag.PUBLIC else LockRuntimeFlag.OFF

  /** A dependency of a source set before its transitive dependencies are known. */
  private class Root(val coordinate: MavenCoordinate, val version: String, val compile: LockCompileFlag, val runtime: Boolean)

  /**
   * runtimeOnly marks a POM dependency of runtime scope; refs keeps it, and everything below it,
   * off the compile path.
   */
  private class PomDependency(val coordinate: MavenCoordinate, val version: String, val runtimeOnly: Boolean)

  /**
   * repository is where the POM was found, and fetch downloads the artifact from that same
   * repository.
   */
  private class Pom(val repository: MavenRepository, val packaging: String, val dependencies: List<PomDependency>)

  /**
   * One Resolution serves a single update. addRoot and addModuleRoots fill it, and resolve then
   * reads it.
   */
  private class Resolution(val context: ResolutionContext, val events: ResolutionListener) {
    /**
     * Maven roots per source set, in declaration order.
     */
    val roots = linkedMapOf<String, MutableList<Root>>()
    /**
     * Module references per source set; resolve writes these before the Maven refs of the same
     * source set.
     */
    val moduleRefs = linkedMapOf<String, MutableList<DependencyRef>>()
    /**
     * The version chosen for each artifact.
     */
    val selected = linkedMapOf<MavenCoordinate, String>()
    /**
     * The first version asked for per artifact, kept even when a higher one is later selected.
     */
    val requested = mutableMapOf<MavenCoordinate, String>()
    /**
     * Parsed POM of each artifact's selected version; both fetch and refs read it.
     */
    val poms = mutableMapOf<MavenCoordinate, Pom>()
    /**
     * Set by any error. resolve still finishes its loops, then returns null.
     */
    var failed = false

    fun addRoot(sourceSet: String, id: String, compile: LockCompileFlag, runtime: Boolean) {
      val parts = id.split(":")
      // A coordinate must have exactly three non-blank parts. So g:a or g:a:1:jar is reported and
      // skipped, and the flag makes the whole update fail.
      if (parts.size != 3 || parts.any { it.isBlank() }) {
        fail("Dependency `$id` is not of the form group:artifact:version", null)
        return
      }
      roots.getOrPut(sourceSet) { mutableListOf() } += Root(MavenCoordinate(parts[0], parts[1]), parts[2], compile, runtime)
    }

    /** The runtime dependencies of the other module's main source set, on the compile classpath only when it exports them. */
    fun addModuleRoots(sourceSet: String, dep: RawDependency) {
      // Looks for the other module's lockfile under its module path in the project. Without that
      // file nothing is added, and no error is raised.
      val lockFile = File(context.projectDir, LumePaths.toFileSystemPath(dep.id)).resolve(LOCKFILE)
      if (!lockFile.exists()) return
      val lock = YamlParser.parseLockfile(lockFile)
      val defs = lock.dependencies.associateBy { it.id }
      for (ref in lock.sourceSets["main"].orEmpty()) {
        val def = ref.id?.let { defs[it] } ?: continue
        // Only entries on the other module's runtime path that have a resolved version are taken.
        if (!ref.runtime || def.resolvedVersion == null) continue
        // Such an entry reaches the compile path as PRIVATE only when this module compiles against
        // the other module and the other module exports it. Otherwise it is OFF, and its runtime
        // flag follows this module's own declaration.
        val compile = if (dep.compile && ref.exported) LockCompileFlag.PRIVATE else LockCompileFlag.OFF
        // Re-enters as an ordinary root at the resolved version, so its POM is walked again like a
        // declared coordinate.
        addRoot(sourceSet, "${def.id}:${def.resolvedVersion}", compile, dep.runtime)
      }
    }

    fun fail(message: String, error: Exception?) {
      failed = true
      events.onError(message, error)
    }

    /** Null when an artifact cannot be had. */
    fun resolve(): ModuleLock? {
      // The queue starts with each distinct coordinate and version across all source sets; root
      // flags play no part in version selection.
      val queue = ArrayDeque(roots.values.flatten().distinctBy { it.coordinate to it.version }.map { PomDependency(it.coordinate, it.version, false) })
      events.onResolutionStarted(queue.size)
      while (queue.isNotEmpty()) {
        val next = queue.removeFirst()
        // Keeps only the first version seen for each artifact.
        requested.putIfAbsent(next.coordinate, next.version)
        val current = selected[next.coordinate]
        // A version not above the selected one is skipped, so each artifact ends at the highest
        // version reached. With 1.2 selected, 1.10 is taken because the parts compare as numbers,
        // while 1.2 again is skipped.
        if (current != null && compareVersions(current, next.version) >= 0) continue
        // A POM that cannot be read leaves the artifact unselected; readPom has already set the
        // failure flag.
        val pom = readPom(next.coordinate, next.version) ?: continue
        selected[next.coordinate] = next.version
        poms[next.coordinate] = pom
        // POM dependencies join the end of the queue, which makes the walk breadth-first.
        queue.addAll(pom.dependencies)
        events.onDependencyResolved(next.coordinate, next.version)
        // The progress total is the number selected plus the distinct queued coordinates not yet
        // selected.
        events.onResolutionProgress(selected.size, selected.size + queue.map { it.coordinate }.toSet().count { it !in selected })
      }
      // Definitions are sorted by coordinate text. An artifact that cannot be fetched is left out,
      // having already set the failure flag.
      val definitions = selected.entries.sortedBy { it.key.toString() }.mapNotNull { (coordinate, version) ->
        val artifact = fetch(coordinate, version, poms.getValue(coordinate)) ?: return@mapNotNull null
        DependencyDef(
          id = coordinate.toString(),
          requestedVersion = requested[coordinate],
          resolvedVersion = version,
          transitiveDependencies = poms.getValue(coordinate).dependencies.map { it.coordinate.toString() }.distinct(),
          artifacts = listOf(artifact),
        )
      }
      events.onResolutionCompleted(selected.size)
      // Checked only after every fetch, so artifacts that could be fetched are still cached even
      // when another one fails.
      if (failed) return null
      // Every source set with roots or module refs gets a list: its module refs first, then its
      // Maven refs.
      val sourceSets = (moduleRefs.keys + roots.keys).associateWith { moduleRefs[it].orEmpty() + refs(roots[it].orEmpty()) }
      return ModuleLock(definitions, sourceSets)
    }

    /** A root's own flags, then its POM dependencies: compile ones only on the compile classpath. */
    private fun refs(sourceSetRoots: List<Root>): List<DependencyRef> {
      // For each coordinate, the strongest compile flag seen. The map is linked, so direct roots
      // keep their declaration order.
      val compile = linkedMapOf<MavenCoordinate, LockCompileFlag>()
      val runtime = mutableSetOf<MavenCoordinate>()
      for (root in sourceSetRoots) {
        // A root declared twice merges to the stronger flag, where PUBLIC beats PRIVATE and
        // PRIVATE beats OFF.
        compile.merge(root.coordinate, root.compile, ::strongest)
        if (root.runtime) runtime += root.coordinate
      }
      val direct = compile.keys.toList()
      // Walks POM dependencies depth-first. A dependency stays on the compile path only if its
      // parent is on it and it is not runtime-only, and then it is at most PRIVATE. It is on the
      // runtime path when its root is. seen holds coordinate and compile state together, so a
      // coordinate first reached off the compile path is walked again when reached on it, while
      // cycles still end.
      fun walk(from: MavenCoordinate, onCompile: Boolean, onRuntime: Boolean, seen: MutableSet<Pair<MavenCoordinate, Boolean>>) {
        for (dep in poms[from]?.dependencies.orEmpty()) {
          val depCompile = onCompile && !dep.runtimeOnly
          if (!seen.add(dep.coordinate to depCompile)) continue
          compile.merge(dep.coordinate, if (depCompile) LockCompileFlag.PRIVATE else LockCompileFlag.OFF, ::strongest)
          if (onRuntime) runtime += dep.coordinate
          walk(dep.coordinate, depCompile, onRuntime, seen)
        }
      }
      // Each root walks with a fresh seen set.
      for (root in sourceSetRoots) walk(root.coordinate, root.compile != LockCompileFlag.OFF, root.runtime, mutableSetOf())
      // Direct roots come first, in declaration order, then transitive ones sorted by coordinate
      // text.
      val ordered = direct + (compile.keys - direct.toSet()).sortedBy { it.toString() }
      // Coordinates on neither path are dropped. For example, a runtime-only POM dependency of a
      // root that is compile-only is OFF for compile and absent from runtime, so it gets no entry.
      return ordered.filter { compile[it] != LockCompileFlag.OFF || it in runtime }.map {
        DependencyRef(id = it.toString(), compileFlag = compile.getValue(it), runtimeFlag = if (it in runtime) LockRuntimeFlag.PUBLIC else LockRuntimeFlag.OFF)
      }
    }

    private fun readPom(coordinate: MavenCoordinate, version: String): Pom? {
      // The POM is fetched as <artifactId>-<version>.pom under the coordinate's path for that
      // version.
      val path = "${coordinate.path(version)}/${coordinate.artifactId}-$version.pom"
      // Repositories are tried in order, and one that cannot serve the file is skipped without a
      // report. The first one that serves it is final, even if its POM then fails to parse.
      for (repository in context.repositories) {
        val bytes = try {
          repository.resolve(path).toURL().openStream().use { it.readBytes() }
        } catch (e: Exception) {
          continue
        }
        return try {
          parsePom(repository, bytes)
        } catch (e: Exception) {
          fail("Cannot read the POM of $coordinate:$version from ${repository.uri}", e)
          null
        }
      }
      // Reported only when no repository had the POM.
      fail("Cannot resolve $coordinate:$version from ${context.repositories.joinToString { it.uri.toString() }}", null)
      return null
    }

    /** The artifact's file in the cache, copied there if missing; .aar files are extracted beside it. */
    private fun fetch(coordinate: MavenCoordinate, version: String, pom: Pom): DependencyArtifact? {
      // Packaging aar gives an .aar file, and any other packaging is fetched as .jar.
      val extension = if (pom.packaging == "aar") "aar" else "jar"
      val fileName = "${coordinate.artifactId}-$version.$extension"
      val cachePath = "${coordinate.path(version)}/$fileName"
      val url = pom.repository.resolve(cachePath)
      val cached = LumeCache.getCacheDir().resolve(cachePath)
      try {
        // An artifact already in the cache is neither downloaded again nor compared with the
        // remote copy.
        if (!cached.exists()) download(coordinate, version, fileName, pom.repository, url, cached)
      } catch (e: Exception) {
        events.onDownloadFailed(coordinate, version, fileName, e)
        fail("Cannot download $coordinate:$version ($fileName) from ${pom.repository.uri}", e)
        return null
      }
      // The extracted folder is the cache path without .aar, and it is created only when missing.
      val extracted = if (extension == "aar") cachePath.removeSuffix(".aar") else null
      extracted?.let { LumeCache.getCacheDir().resolve(it) }?.takeIf { !it.exists() }?.let { extract(cached, it) }
      // The hash is computed from the cached file on every run.
      return DependencyArtifact(url.toString(), sha256(cached), cachePath, extracted)
    }

    private fun download(coordinate: MavenCoordinate, version: String, fileName: String, repository: MavenRepository, url: URI, target: File) {
      events.onDownloadStarted(coordinate, version, fileName, repository)
      target.parentFile.mkdirs()
      // Writes to <fileName>.part and moves it over the target only after the stream ends, so the
      // exists check in fetch never sees a half-written file under the final name.
      val partial = File(target.parentFile, "$fileName.part")
      val connection = url.toURL().openConnection()
      // URLConnection gives -1 when the server sends no length, and that is passed on unchanged as
      // the total.
      val total = connection.contentLengthLong
      var done = 0L
      connection.getInputStream().use { input ->
        partial.outputStream().use { output ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            done += read
            events.onDownloadProgress(coordinate, version, fileName, done, total)
          }
        }
      }
      Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
      events.onDownloadCompleted(coordinate, version, fileName)
    }
  }

  /**
   * Reads only the POM's direct children: properties, version, groupId, packaging and
   * dependencies.
   */
  private fun parsePom(repository: MavenRepository, bytes: ByteArray): Pom {
    val project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bytes.inputStream()).documentElement
    fun Element.children() = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
    fun Element.child(name: String) = children().filter { it.tagName == name }
    fun Element.text(name: String) = child(name).firstOrNull()?.textContent?.trim()
    // Each property element becomes an interpolation source, and project.version and
    // project.groupId are added from the POM's own elements.
    val properties = project.child("properties").flatMap { it.children() }.associate { it.tagName to it.textContent.trim() }.toMutableMap()
    project.text("version")?.let { properties["project.version"] = it }
    project.text("groupId")?.let { properties["project.groupId"] = it }
    // Replaces each ${name} that is found in properties, and leaves an unknown one as written.
    // With foo.version=2.1, ${foo.version} gives 2.1.
    fun String.interpolate() = Regex("""\$\{([^}]+)}""").replace(this) { properties[it.groupValues[1]] ?: it.value }
    val dependencies = project.child("dependencies").flatMap { it.child("dependency") }.mapNotNull { dep ->
      val scope = dep.text("scope") ?: "compile"
      // Only compile dependencies (the default when scope is unset) and runtime dependencies that
      // are not optional are kept. Other scopes, and dependencies without a version, are dropped.
      if (scope !in setOf("compile", "runtime") || dep.text("optional") == "true") return@mapNotNull null
      val version = dep.text("version")?.interpolate() ?: return@mapNotNull null
      PomDependency(MavenCoordinate(dep.text("groupId")!!.interpolate(), dep.text("artifactId")!!.interpolate()), version, scope == "runtime")
    }
    return Pom(repository, project.text("packaging") ?: "jar", dependencies)
  }

  /**
   * Returns whichever flag comes first in the order PUBLIC, PRIVATE, OFF.
   */
  private fun strongest(a: LockCompileFlag, b: LockCompileFlag): LockCompileFlag {
    val order = listOf(LockCompileFlag.PUBLIC, LockCompileFlag.PRIVATE, LockCompileFlag.OFF)
    return if (order.indexOf(a) <= order.indexOf(b)) a else b
  }

  /** Numeric parts compare as numbers, others as text; a missing part counts as 0. */
  private fun compareVersions(a: String, b: String): Int {
    // Splits on dots and dashes, so 1.10 against 1.9 compares 10 with 9 and is higher. 1.0-beta
    // against 1.0 compares beta with the padded 0 as text, and since letters sort after digits,
    // 1.0-beta counts as higher.
    val pa = a.split('.', '-')
    val pb = b.split('.', '-')
    for (i in 0 until maxOf(pa.size, pb.size)) {
      val x = pa.getOrElse(i) { "0" }
      val y = pb.getOrElse(i) { "0" }
      val nx = x.toLongOrNull()
      val ny = y.toLongOrNull()
      val c = if (nx != null && ny != null) nx.compareTo(ny) else x.compareTo(y)
      if (c != 0) return c
    }
    return 0
  }

  /**
   * Reads the whole file into memory and gives the digest as lowercase hex.
   */
  private fun sha256(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  private fun extract(archive: File, into: File) {
    // Unpacks into a fresh <name>.part folder, deleting any leftover one first.
    val partial = File(into.parentFile, into.name + ".part").apply { deleteRecursively(); mkdirs() }
    ZipInputStream(archive.inputStream()).use { zip ->
      generateSequence { zip.nextEntry }.forEach { entry ->
        val out = partial.resolve(entry.name).normalize()
        if (entry.isDirectory) out.mkdirs() else out.apply { parentFile.mkdirs() }.outputStream().use { zip.copyTo(it) }
      }
    }
    // The folder is renamed into place only once every entry is written, so fetch's exists check
    // only sees finished extractions.
    Files.move(partial.toPath(), into.toPath(), StandardCopyOption.REPLACE_EXISTING)
  }

  private fun toYaml(lock: ModuleLock): String {
    // Null fields are dropped from each map, and keys keep their insertion order, so the same lock
    // always renders to the same text.
    val dependencies = lock.dependencies.map { def ->
      linkedMapOf(
        "id" to def.id,
        "requestedVersion" to def.requestedVersion,
        "resolvedVersion" to def.resolvedVersion,
        "transitiveDependencies" to def.transitiveDependencies,
        "artifacts" to def.artifacts.map { a ->
          linkedMapOf("url" to a.url, "sha256" to a.sha256, "cachePath" to a.cachePath, "extracted" to a.extracted).filterValues { it != null }
        },
      ).filterValues { it != null }
    }
    // Flags are written as lowercase names, and id or module is omitted when null.
    val sourceSets = lock.sourceSets.mapValues { (_, refs) ->
      refs.map { ref ->
        linkedMapOf("id" to ref.id, "module" to ref.module, "compile" to ref.compileFlag.name.lowercase(), "runtime" to ref.runtimeFlag.name.lowercase())
          .filterValues { it != null }
      }
    }
    // Uses block style with indented list indicators. Dereferencing aliases writes repeated
    // objects out in full instead of as YAML anchors.
    val options = DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK; indicatorIndent = 2; indentWithIndicator = true; isDereferenceAliases = true }
    return Yaml(options).dump(linkedMapOf("dependencies" to dependencies, "sourceSets" to sourceSets))
  }
}
