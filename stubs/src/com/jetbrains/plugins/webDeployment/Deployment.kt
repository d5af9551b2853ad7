// Stand-in for the Deployment plug-in's transfer API: execution contexts, transfer operations and their helpers, over commons-vfs2.
package com.jetbrains.plugins.webDeployment

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.plugins.webDeployment.config.Deployable
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection
import org.apache.commons.vfs2.FileName
import org.apache.commons.vfs2.FileObject
import org.apache.commons.vfs2.FileSystemException
import java.io.IOException
import java.text.MessageFormat

class CustomFileSystemException @JvmOverloads constructor(private val text: String?, cause: Throwable? = null) :
  FileSystemException(text, cause) {
  override val message: String? get() = text
}

enum class DeploymentMode { CUSTOM }

interface DeploymentRevisionTracker {
  companion object {
    @JvmField val DEAF = object : DeploymentRevisionTracker {}
  }
}

interface IgnoreOverwritingStrategy

interface ExecutionContext {
  fun getConfig(): PublishConfig
  fun incCounter(counterTitle: String)
  fun incBytesTransmitted(len: Long)
  fun console(eventName: String, contentType: ConsoleViewContentType)
  fun isMultipleOperations(): Boolean
  fun setPromptForOverwrite(promptForOverwrite: Boolean)
  @Throws(IOException::class) fun promptForOverwrite(localFileObject: FileObject?, remoteFileObject: FileObject): Boolean
  fun getProgressIndicator(): ProgressIndicator
  fun addAffectedRoot(localRoot: FileName, opLocal: Boolean)
  fun isServerSideModification(): Boolean
  fun setServerSideModification(serverSideModification: Boolean)
  fun getServer(): Deployable
  @Throws(FileSystemException::class) fun findRemoteFile(path: WebServerConfig.RemotePath, refreshUpRecursively: Boolean): FileObject
  @Throws(FileSystemException::class) fun findRemoteFileName(configRemotePath: WebServerConfig.RemotePath): FileName
  @Throws(FileSystemException::class) fun resolveFileName(remoteFileName: FileName, refreshUpRecursively: Boolean): FileObject?
  fun isTolerateSetPermissionsErrors(): Boolean
  fun getProject(): Project?
  fun isCancellable(): Boolean
  fun scheduleForSelection(file: WebServerConfig.RemotePath, requestor: Any)
  fun setCurrentFileFraction(fraction: Double)
  fun setIgnoreOverwritingStrategy(strategy: IgnoreOverwritingStrategy)
  fun increaseFailureCount()
  fun getDeploymentMode(): DeploymentMode
  fun getRevisionTracker(): DeploymentRevisionTracker
}

interface TransferOperation {
  fun getProgressText(context: ExecutionContext): String
  fun getDetailedText(context: ExecutionContext): String
  @Throws(FileSystemException::class) fun execute(context: ExecutionContext)
  fun getErrorMessage(context: ExecutionContext, reason: String): String
  fun onLocalMove(sourceFrom: FileObject, sourceTo: FileObject)

  companion object {
    /** Up to date: the remote file exists with the same size and is not older than the local one. */
    @JvmStatic @Throws(IOException::class)
    fun isUpToDate(local: FileObject?, remote: FileObject, server: Deployable): Boolean =
      local != null && remote.exists() && remote.content.size == local.content.size &&
      remote.content.lastModifiedTime >= local.content.lastModifiedTime
  }
}

class TransferTask {
  class ListBased {
    class ResultWithErrors(@JvmField val operations: List<TransferOperation>, @JvmField val errors: List<String>)
  }
}

object DeploymentPathUtils {
  @JvmStatic fun refreshRemoteFile(file: FileObject, context: ExecutionContext) {
    generateSequence(file) { it.parent }.forEach { it.refresh() }
  }
}

object FileTransferUtil {
  @JvmStatic @Throws(IOException::class)
  fun getContent(file: FileObject, indicator: ProgressIndicator?): ByteArray = file.content.inputStream.use { it.readAllBytes() }
}

object PublishUtils {
  /** The message with the reasons of its causes. */
  @JvmStatic fun getMessage(e: FileSystemException, withStackTrace: Boolean): String =
    generateSequence(e as Throwable) { it.cause }.mapNotNull { it.message }.distinct().joinToString(": ")

  @JvmStatic fun showLoginDialogAfterAuthFail(e: FileSystemException, deployable: Deployable) =
    Messages.showErrorDialog(getMessage(e, false), "Login to ${deployable.fileTransferConfig.credentials().host} failed")

  @JvmStatic @Throws(FileSystemException::class)
  fun findFile(connection: RemoteConnection, path: WebServerConfig.RemotePath, deployable: Deployable): FileObject =
    connection.resolveRoot().resolveFile(deployable.fileTransferConfig.rootFolder.orEmpty().trimEnd('/') + "/" + path.path!!.trimStart('/'))

  @JvmStatic @Throws(FileSystemException::class)
  fun findRemoteFileName(connection: RemoteConnection, path: WebServerConfig.RemotePath, deployable: Deployable): FileName =
    findFile(connection, path, deployable).name
}

object WDBundle {
  private val messages = mapOf(
    "test.connection" to "Test {0} Connection",
    "connection.to.successful" to "Successfully connected to {0}",
    "connection.to.failed" to "Failed to connect to {0}: {1}",
  )

  @JvmStatic fun message(key: String, vararg params: Any?): String = MessageFormat.format(messages.getValue(key), *params)
}
