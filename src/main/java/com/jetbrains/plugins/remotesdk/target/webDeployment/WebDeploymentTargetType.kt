package com.jetbrains.plugins.remotesdk.target.webDeployment

import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetTypeBase

/** The run-target type of SSH targets bound to a deployment server. */
class WebDeploymentTargetType : SshTargetTypeBase<WebDeploymentTargetEnvironmentConfiguration>("webDeployment") {
  override val displayName: String get() = RemoteSdkBundle.message("web.deployment.target.type.name")
  /**
   * The configuration passes the same "webDeployment" id as this type; configurations find their
   * type by that id.
   */
  override fun createDefaultConfig() = WebDeploymentTargetEnvironmentConfiguration()
}
