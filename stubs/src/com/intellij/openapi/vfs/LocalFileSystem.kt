// Stand-in for the host's local virtual file system: a VirtualFile is a path on disk.
package com.intellij.openapi.vfs

import java.io.File

class VirtualFile(val path: String) {
  val name: String get() = File(path).name
  val isDirectory: Boolean get() = File(path).isDirectory
}

class LocalFileSystem {
  fun findFileByPath(path: String): VirtualFile? = if (File(path).exists()) VirtualFile(File(path).absolutePath) else null

  companion object {
    @JvmStatic fun getInstance() = LocalFileSystem()
  }
}
