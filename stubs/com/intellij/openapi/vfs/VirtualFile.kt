// Stand-in for the host IDE's virtual file system; not the real IntelliJ platform VFS.
package com.intellij.openapi.vfs

import java.io.File
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList

/** A file on the local disk. */
class VirtualFile(private val file: File) {
  val inputStream: InputStream get() = file.inputStream()
}

class LocalFileSystem private constructor() {
  fun findFileByIoFile(file: File): VirtualFile? = if (file.exists()) VirtualFile(file) else null

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}

object VfsUtil {
  /** Every file asked to be refreshed, in order. */
  val refreshedFiles: MutableList<File> = CopyOnWriteArrayList()

  @JvmStatic
  fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: File) {
    refreshedFiles += files
  }
}
