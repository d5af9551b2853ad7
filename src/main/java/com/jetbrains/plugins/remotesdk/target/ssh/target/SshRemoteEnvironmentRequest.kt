/*
 * Collects what a run needs from an SSH target (volumes to transfer, port bindings and the project
 * path on the target) and turns it into an SshEnvironment. prepareEnvironment prepares that
 * environment, then runs the callbacks registered through onEnvironmentPrepared in registration
 * order.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.Platform
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.project.Project

/** What a run asks of an SSH target: volumes to upload, port bindings and the project path; preparing it connects and uploads. */
class SshRemoteEnvironmentRequest(
  val project: Project?,
  override val configuration: SshTargetEnvironmentConfigurationBase,
  override val targetPlatform: TargetPlatform = TargetPlatform(Platform.UNIX),
) : TargetEnvironmentRequest {
  /**
   * Delegated to the configuration, so the path is shared with it and with any duplicate made from
   * it.
   */
  override var projectPathOnTarget: String by configuration::projectRootOnTarget
  /**
   * Linked sets keep insertion order and ignore repeated entries.
   */
  override val uploadVolumes: MutableSet<TargetEnvironment.UploadRoot> = LinkedHashSet()
  override val downloadVolumes: MutableSet<TargetEnvironment.DownloadRoot> = LinkedHashSet()
  override val targetPortBindings: MutableSet<TargetEnvironment.TargetPortBinding> = LinkedHashSet()
  override val localPortBindings: MutableSet<TargetEnvironment.LocalPortBinding> = LinkedHashSet()
  var isForcedPtyAllocation: Boolean = false
  private val preparedCallbacks = mutableListOf<(TargetEnvironment, TargetProgressIndicator) -> Unit>()

  /**
   * Renamed for the JVM because its default getter would clash with the getDefaultVolume override,
   * which returns the base volume type.
   */
  @get:JvmName("getSshDefaultVolume")
  val defaultVolume: SshVolume = SshVolume(this)

  override fun getDefaultVolume(): TargetEnvironmentRequest.Volume = defaultVolume

  /**
   * The sets and the pty flag are copied; registered callbacks are not, and the copy gets its own
   * default volume.
   */
  override fun duplicate(): SshRemoteEnvironmentRequest = SshRemoteEnvironmentRequest(project, configuration, targetPlatform).also {
    it.uploadVolumes += uploadVolumes
    it.downloadVolumes += downloadVolumes
    it.targetPortBindings += targetPortBindings
    it.localPortBindings += localPortBindings
    it.isForcedPtyAllocation = isForcedPtyAllocation
  }

  override fun prepareEnvironment(progressIndicator: TargetProgressIndicator): SshEnvironment =
    SshEnvironment(this).also { environment ->
      environment.prepare(progressIndicator)
      // Callbacks run only after prepare returns, so a failed preparation reaches none of them.
      preparedCallbacks.forEach { it(environment, progressIndicator) }
    }

  override fun onEnvironmentPrepared(callback: (TargetEnvironment, TargetProgressIndicator) -> Unit) {
    preparedCallbacks += callback
  }
}
