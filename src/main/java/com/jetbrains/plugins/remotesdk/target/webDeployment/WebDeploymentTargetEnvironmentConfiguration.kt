package com.jetbrains.plugins.remotesdk.target.webDeployment

import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfigurationBase
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping
import com.jetbrains.plugins.webDeployment.config.WebServerConfig

/** An SSH target bound to a deployment server: the project's folder is mapped to the project root on the target. */
class WebDeploymentTargetEnvironmentConfiguration : SshTargetEnvironmentConfigurationBase("webDeployment") {
  private var webServerConfig: WebServerConfig? = null
  var autoUploadProjectFiles: Boolean = false

  /** The project's folder (no local path) deployed to the project root on the target. */
  val deploymentPathMappings: List<DeploymentPathMapping>
    get() = listOf(DeploymentPathMapping().also { it.deployPath = projectRootOnTarget })

  /**
   * The project is not used; this returns whatever setWebServerConfig last stored, possibly null.
   */
  fun findWebServerConfig(project: Project?): WebServerConfig? = webServerConfig

  fun setWebServerConfig(config: WebServerConfig?) {
    webServerConfig = config
  }

  /**
   * The target's own SSH configuration wins. The deployment server's configuration is only the
   * fallback.
   */
  override fun findSshConfig(project: Project?): SshConfig? = super.findSshConfig(project) ?: webServerConfig?.findSshConfig(project)

  /**
   * Same order as findSshConfig: the target's own credentials first, then the server's
   * file-transfer credentials.
   */
  override fun findRemoteCredentials(project: Project?): RemoteCredentials? =
    super.findRemoteCredentials(project) ?: webServerConfig?.fileTransferConfig?.credentials()
}
