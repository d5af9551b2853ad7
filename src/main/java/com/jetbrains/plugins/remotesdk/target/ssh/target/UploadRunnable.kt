package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.ssh.ConnectionBuilder
import org.jetbrains.concurrency.AsyncPromise

/**
 * Uploads the file/folder given by [localPath] to the remote host under [uploadRoot]
 * and completes [promise] with the resulting remote path, or with the error.
 */
class UploadRunnable(
  private val promise: AsyncPromise<String>,
  private val connectionBuilder: ConnectionBuilder,
  private val volume: SshVolume,
  private val uploadRoot: String,
  private val localPath: String) : Runnable {
  override fun run() {
    // Catches Throwable, not only Exception, so the promise always settles and waiters never hang.
    val result = try {
      uploadToServer(connectionBuilder, volume.request.targetPlatform.platform, uploadRoot, localPath)
    }
    catch (e: Throwable) {
      promise.setError(e)
      return
    }
    // Set outside the try so a failure inside setResult is not reported as an upload error.
    promise.setResult(result)
  }
}
