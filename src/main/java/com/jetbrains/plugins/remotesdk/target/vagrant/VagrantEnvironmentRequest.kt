/*
 * Builds the request for a Vagrant target by delegating most of its work to a wrapped SSH request.
 * Platform and project path come from the Vagrant configuration, so setting projectPathOnTarget
 * changes that shared configuration object. Volumes, port bindings, PTY allocation, the
 * prepared-environment callback and the default volume are forwarded to sshRequest.
 * prepareEnvironment lets the SSH request build its environment first, then wraps the result in a
 * VagrantEnvironment together with this request.
 */
package com.jetbrains.plugins.remotesdk.target.vagrant

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetProgressIndicator
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshRemoteEnvironmentRequest

class VagrantEnvironmentRequest(
  override val configuration: VagrantEnvironmentConfiguration,
  private val sshRequest: SshRemoteEnvironmentRequest,
) : TargetEnvironmentRequest {
  override val targetPlatform: TargetPlatform
    get() = configuration.guestMachinePlatform

  override var projectPathOnTarget: String
    get() = configuration.projectRootOnTarget
    set(value) {
      configuration.projectRootOnTarget = value
    }
  override val uploadVolumes: Set<TargetEnvironment.UploadRoot>
    get() = sshRequest.uploadVolumes
  override val downloadVolumes: Set<TargetEnvironment.DownloadRoot>
    get() = sshRequest.downloadVolumes
  override val targetPortBindings: Set<TargetEnvironment.TargetPortBinding>
    get() = sshRequest.targetPortBindings
  override val localPortBindings: Set<TargetEnvironment.LocalPortBinding>
    get() = sshRequest.localPortBindings
  var isForcedPtyAllocation: Boolean
    get() = sshRequest.isForcedPtyAllocation
    set(value) {
      sshRequest.isForcedPtyAllocation = value
    }

  /**
   * The copy reuses the same configuration object and duplicates only the SSH request, so a
   * project path set through either copy is seen by both.
   */
  override fun duplicate(): TargetEnvironmentRequest = VagrantEnvironmentRequest(configuration, sshRequest.duplicate())

  override fun prepareEnvironment(progressIndicator: TargetProgressIndicator): TargetEnvironment =
    VagrantEnvironment(this, sshRequest.prepareEnvironment(progressIndicator))

  override fun onEnvironmentPrepared(callback: (TargetEnvironment, TargetProgressIndicator) -> Unit): Unit =
    sshRequest.onEnvironmentPrepared(callback)

  override fun getDefaultVolume(): TargetEnvironmentRequest.Volume =
    sshRequest.defaultVolume
}
