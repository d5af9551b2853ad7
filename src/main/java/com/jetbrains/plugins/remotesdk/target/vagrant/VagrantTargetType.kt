package com.jetbrains.plugins.remotesdk.target.vagrant

import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.openapi.project.Project
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshRemoteEnvironmentRequest

/** The run-target type of Vagrant machines: a run's request shares its configuration with the SSH request that prepares it. */
class VagrantTargetType : TargetEnvironmentType<VagrantEnvironmentConfiguration>("vagrant") {
  override val displayName: String get() = RemoteSdkBundle.message("vagrant.target.type.name")
  override fun createDefaultConfig() = VagrantEnvironmentConfiguration()
  /**
   * The same config object goes to both requests, so the SSH side always sees the Vagrant settings
   * as they are now.
   */
  override fun createEnvironmentRequest(project: Project?, config: VagrantEnvironmentConfiguration) =
    VagrantEnvironmentRequest(config, SshRemoteEnvironmentRequest(project, config))
}
