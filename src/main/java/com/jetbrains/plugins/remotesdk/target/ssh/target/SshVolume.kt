package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.ssh.ConnectionBuilder
import org.jetbrains.concurrency.AsyncPromise

/** The default volume of an SSH request: its uploads wait for the connection and the upload root that preparation settles. */
class SshVolume(val request: SshRemoteEnvironmentRequest) : TargetEnvironmentRequest.Volume {
  /**
   * Both promises are created unresolved, and createUpload does not resolve them, so an upload
   * value can exist before the connection does.
   */
  val connectionBuilderPromise: AsyncPromise<ConnectionBuilder> = AsyncPromise()
  val uploadRootPromise: AsyncPromise<String> = AsyncPromise()

  override fun createUpload(localPath: String): UploadTargetValue = UploadTargetValue(localPath, this)
}
