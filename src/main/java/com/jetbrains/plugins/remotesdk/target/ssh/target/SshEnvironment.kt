/*
 * Prepares an SSH run target. SshEnvironment.prepare checks the connection and resolves the
 * default volume's promises with the connection builder and project path. It then copies each
 * upload root to the host, by rsync when isRsyncUsable allows it and otherwise over SFTP with a
 * ProgressTracker reporting bytes. uploadVolumes holds nothing until prepare has run. On any
 * failure both promises get the error and it is rethrown. Shared helpers build child paths and
 * create remote folders step by step, and uploadToServer reuses them for single uploads.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.CommandLineUtil
import com.intellij.execution.Platform
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteSdkException
import com.intellij.ssh.ConnectionBuilder
import com.intellij.ssh.RemoteCredentialsUtil
import com.intellij.ssh.SftpProgressTracker
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.ui.unified.SshUiData
import com.intellij.util.ui.UIUtil
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil
import com.jetbrains.plugins.remotesdk.ui.SshBrowseActionListenerUtil
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.swing.JTextField

private const val LOCALHOST = "localhost"

private val LOG = logger<SshEnvironment>()

private val REPORT_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(100)

/**
 * Each tracker from the returned function gets fresh counters, so the byte total restarts per
 * upload root. Its clock starts at creation, so the first report comes only after 100 ms.
 */
internal fun makeSftpProgressTrackerFactory(): (TargetProgressIndicator) -> SftpProgressTracker {
  return fun(progress: TargetProgressIndicator): SftpProgressTracker {
    val lastProcessReportNanos: AtomicLong = AtomicLong(System.nanoTime())
    val bytesTransferred: AtomicLong = AtomicLong()
    return ProgressTracker(progress, bytesTransferred, lastProcessReportNanos)
  }
}

/** Counts the bytes sent and reports the total to [progress] at most every 100 ms. */
internal class ProgressTracker(
  private val progress: TargetProgressIndicator,
  private val bytes: AtomicLong,
  private val lastReportNanos: AtomicLong,
) : SftpProgressTracker {
  override fun onBytesTransferred(count: Long) {
    val total = bytes.addAndGet(count)
    val now = System.nanoTime()
    val last = lastReportNanos.get()
    // The compare-and-set lets only one of several threads past the interval check report, and
    // moves the clock forward; a thread that loses the race skips its report, though its bytes
    // stay in the total.
    if (now - last >= REPORT_INTERVAL_NANOS && lastReportNanos.compareAndSet(last, now)) {
      progress.addSystemLine(RemoteSdkBundle.message("ssh.target.progress.uploaded.bytes", total))
    }
  }

  override fun isCanceled(): Boolean = progress.isCanceled()
}

/**
 * An SSH target after preparation: connected, with the request's upload roots uploaded (by rsync where it can be used)
 * and the default volume's connection and upload root settled.
 */
class SshEnvironment(override val request: SshRemoteEnvironmentRequest) : TargetEnvironment(request) {
  override val targetPlatform: TargetPlatform get() = request.targetPlatform
  private val volumes = LinkedHashMap<UploadRoot, UploadableVolume>()
  override val uploadVolumes: Map<UploadRoot, UploadableVolume> get() = volumes

  internal fun prepare(progress: TargetProgressIndicator) {
    val volume = request.defaultVolume
    try {
      val credentials = request.configuration.findRemoteCredentials(request.project)
                        ?: throw RemoteSdkException(RemoteSdkBundle.message("ssh.target.no.ssh.configuration"))
      val builder = RemoteCredentialsUtil.connectionBuilder(credentials, request.project)
      // Opens and at once closes a connection as a check, so bad credentials fail before any
      // promise is resolved or any upload starts.
      builder.connect(RemoteSdkUtil.TEST_CONNECTION_TIMEOUT, TimeUnit.SECONDS).close()
      volume.connectionBuilderPromise.setResult(builder)
      volume.uploadRootPromise.setResult(request.projectPathOnTarget)
      val trackerFactory = makeSftpProgressTrackerFactory()
      for (root in request.uploadVolumes) {
        val targetRoot = targetRootOf(root)
        progress.addSystemLine(RemoteSdkBundle.message("ssh.target.progress.uploading", root.localRootPath, targetRoot))
        // Creates the target root and its parents on both the rsync and SFTP paths; each SFTP use
        // opens its own channel and closes it.
        builder.openSftpChannel(60).use { mkdirs(it, targetRoot) }
        if (isRsyncUsable(request.configuration, credentials)) rsync(credentials, root.localRootPath, targetRoot)
        else builder.openSftpChannel(60).use { it.upload(root.localRootPath.toFile(), targetRoot, trackerFactory(progress)) }
        volumes[root] = Volume(root.localRootPath, targetRoot)
      }
    }
    catch (e: Exception) {
      LOG.warn(e)
      // Callers waiting on the volume's promises get the error too, while prepare's caller still
      // gets the exception.
      volume.connectionBuilderPromise.setError(e)
      volume.uploadRootPromise.setError(e)
      throw e
    }
  }

  /**
   * A set parentDirectory is used as is. Otherwise the hint, or failing that the local folder's
   * name, goes under the project path: local /work/app with project path /srv/p gives /srv/p/app.
   */
  private fun targetRootOf(root: UploadRoot): String = when (val path = root.targetRootPath) {
    is TargetPath.Temporary -> path.parentDirectory ?: childPath(request.projectPathOnTarget, path.hint ?: root.localRootPath.fileName.toString())
  }

  private fun rsync(credentials: RemoteCredentials, localRoot: Path, targetRoot: String) {
    // The key file path is quoted so a path with spaces stays one argument of the ssh command that
    // rsync runs by -e, and BatchMode makes ssh fail rather than prompt.
    val ssh = "ssh -p ${credentials.port} -i ${CommandLineUtil.posixQuote(credentials.privateKeyFile.orEmpty())} -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o BatchMode=yes"
    // The trailing slash on the local root makes rsync copy its contents into targetRoot, not into
    // a nested folder of the same name.
    val process = ProcessBuilder("rsync", "-az", "-e", ssh, "$localRoot/", "${credentials.userName}@${credentials.host}:$targetRoot/")
      .redirectErrorStream(true).start()
    // stderr is merged into stdout and read to the end before waitFor, so the process cannot stall
    // on a full pipe and the dialog shows every message.
    val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
    if (process.waitFor() != 0) {
      // Blocks on the UI thread until the dialog is closed, then the failure is thrown.
      UIUtil.invokeAndWaitIfNeeded { RsyncOutputDialog(request.project, output).show() }
      throw RemoteSdkException(RemoteSdkBundle.message("ssh.target.rsync.failed", output))
    }
  }

  override fun shutdown() = Unit

  private class Volume(override val localRoot: Path, override val targetRoot: String) : UploadableVolume
}

/** rsync is used for targets that ask for it, when `rsync` and `ssh` are on PATH and the configuration logs in with a key. */
internal fun isRsyncUsable(configuration: SshTargetEnvironmentConfigurationBase, credentials: RemoteCredentials): Boolean =
  configuration.useRsync && credentials.authType == AuthType.KEY_PAIR && canRunRsync()

/**
 * Both tools must be executable in some PATH entry; an unset PATH is read as an empty string.
 */
internal fun canRunRsync(): Boolean = listOf("rsync", "ssh").all { tool ->
  System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, tool).canExecute() }
}

/** A relative [folder], empty too, lies under the login's home. */
private fun childPath(folder: String, name: String, separator: Char = '/') =
  if (folder.isEmpty()) name else folder.trimEnd(separator) + separator + name

private fun mkdirs(sftp: SftpChannel, path: String) {
  // Builds each prefix and creates those missing, parents first: /a/b gives /a then /a/b, a/b
  // gives a then a/b, and the empty first part of an absolute path is dropped.
  path.split('/').runningReduce { parent, name -> "$parent/$name" }.filter { it.isNotEmpty() }.forEach {
    if (!sftp.file(it).isDir()) sftp.file(it).mkdir()
  }
}

/** Uploads the file or folder at [localPath] into [uploadRoot] over SFTP and returns where it now lies. */
fun uploadToServer(builder: ConnectionBuilder, platform: Platform, uploadRoot: String, localPath: String): String {
  val local = File(localPath)
  // For example, uploadRoot /tmp/up and local /home/x/lib.jar give /tmp/up/lib.jar; mkdirs
  // prepares only uploadRoot.
  val remotePath = childPath(uploadRoot, local.name, platform.fileSeparator)
  builder.openSftpChannel(60).use {
    mkdirs(it, uploadRoot)
    it.upload(local, remotePath, null)
  }
  return remotePath
}

/** Browses the host of [sshUiData] for a folder; the chosen path goes into [field] through [accessor]. */
fun handleSshTargetTypeBrowsing(sshUiData: SshUiData, project: Project?, title: String, field: JTextField,
                                accessor: TextComponentAccessor<JTextField>) {
  SshBrowseActionListenerUtil.showBrowseDialog(title, field, true, sshUiData.copyToCredentials(), accessor)
}
