// Stand-in for the Deployment plug-in's file scan: one upload operation per local file under the server's path mappings.
package com.jetbrains.plugins.webDeployment.actions

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.plugins.webDeployment.ExecutionContext
import com.jetbrains.plugins.webDeployment.TransferOperation
import com.jetbrains.plugins.webDeployment.TransferTask
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import org.apache.commons.vfs2.FileObject
import org.apache.commons.vfs2.Selectors
import org.apache.commons.vfs2.VFS
import java.io.File

object PublishActionUtil {
  @JvmStatic
  fun scanFiles(context: ExecutionContext, files: List<VirtualFile?>): TransferTask.ListBased.ResultWithErrors {
    val mappings = context.getConfig().getPathMappings(context.getServer().id)
    val excludes = context.getConfig().excludeMask.split(';').filter { it.isNotBlank() }
      .map { Regex(it.trim().replace(".", "\\.").replace("*", ".*").replace("?", ".")) }
    val operations = mutableListOf<TransferOperation>()
    val errors = mutableListOf<String>()

    fun scan(file: File, remotePath: String) {
      if (excludes.any { it.matches(file.name) }) return
      if (file.isDirectory) file.listFiles()?.sortedBy { it.name }?.forEach { scan(it, "$remotePath/${it.name}") }
      else operations.add(UploadOperation(file, remotePath))
    }

    for (virtualFile in files.filterNotNull()) {
      val file = File(virtualFile.path)
      val mapping = mappings.firstOrNull { it.localPath != null && file.startsWith(File(it.localPath!!)) }
      if (mapping == null) {
        errors.add("${file.path} is not mapped")
        continue
      }
      val relative = File(mapping.localPath!!).toPath().relativize(file.toPath()).toString()
      scan(file, mapping.deployPath!!.trimEnd('/') + if (relative.isEmpty()) "" else "/$relative")
    }
    return TransferTask.ListBased.ResultWithErrors(operations, errors)
  }

  private class UploadOperation(private val file: File, private val remotePath: String) : TransferOperation {
    override fun getProgressText(context: ExecutionContext) = "Uploading ${file.name}"
    override fun getDetailedText(context: ExecutionContext) = remotePath
    override fun getErrorMessage(context: ExecutionContext, reason: String) = "Can't upload ${file.path}: $reason"
    override fun onLocalMove(sourceFrom: FileObject, sourceTo: FileObject) {}

    override fun execute(context: ExecutionContext) {
      val local = VFS.getManager().toFileObject(file)
      val remote = context.findRemoteFile(WebServerConfig.RemotePath(remotePath), false)
      if (remote.exists() && !context.promptForOverwrite(local, remote)) return
      remote.parent?.createFolder()
      remote.copyFrom(local, Selectors.SELECT_SELF)
      context.incBytesTransmitted(file.length())
    }
  }
}
