package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.target.value.TargetValue
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

/**
 * Upload the file/folder given by a local path to the target.
 * The upload is done only at the first call to `getTargetValue`,
 * then the cached value is used. The content is uploaded to the remote host in the
 * background.
 */
class UploadTargetValue(
  private val localPath: String,
  private val volume: SshVolume,
) : TargetValue<String> {
  override fun getLocalValue(): Promise<String> =
    resolvedPromise(localPath)

  /**
   * The lazy delegate is synchronized by default, so concurrent first calls share one promise and
   * the upload runs at most once; later calls, including after a failure, get the same settled
   * promise.
   */
  private val uploadedValue: Promise<String> by lazy {
    volume.connectionBuilderPromise
      .thenAsync {
        volume.uploadRootPromise
          .thenAsync { uploadRoot ->
            val promise = AsyncPromise<String>()
            // Runs the upload on the shared pool so the callback never blocks the thread that
            // resolved the upload root.
            AppExecutorUtil.getAppExecutorService()
              .execute(UploadRunnable(promise, it, volume, uploadRoot, localPath))
            promise
          }
      }
  }

  override fun getTargetValue(): Promise<String> =
    uploadedValue
}
