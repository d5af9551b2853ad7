package com.jetbrains.plugins.remotesdk.console

import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteConnectionType
import com.intellij.remote.RemoteConnector
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil
import com.jetbrains.plugins.webDeployment.config.WebServerConfig

object RemoteConnectionUtil {
  /** The SSH configurations and SFTP deployment servers, one per host, port and user, sorted by name. */
  @JvmStatic
  fun getSortedUniqueRemoteConnectors(project: Project): List<RemoteConnector> =
    (SshConfigManager.getInstance(project).configs + RemoteSdkUtil.getSftpServerList(project).map(::DeploymentServerConnector))
      .distinctBy { connector -> getCredentials(connector)?.let { Triple(it.host, it.port, it.userName) } ?: connector }
      .sortedBy { it.name }

  /** The credentials the connector logs in with, or null for a connector of no host. */
  @JvmStatic
  fun getCredentials(connector: RemoteConnector): RemoteCredentials? = when (connector) {
    is SshConfig -> connector.copyToCredentials()
    is DeploymentServerConnector -> connector.server.fileTransferConfig.credentials()
    else -> null
  }
}

internal class DeploymentServerConnector(val server: WebServerConfig) : RemoteConnector {
  override val type: RemoteConnectionType get() = RemoteConnectionType.DEPLOYMENT_SERVER
  override val name: String get() = server.name
  override val id: String get() = server.id
}

internal fun getName(connector: RemoteConnector): String = connector.name
