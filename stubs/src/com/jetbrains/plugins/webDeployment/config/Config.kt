// Stand-in for the Deployment plug-in's settings, kept in memory: transfer settings, servers, path mappings and publish options.
package com.jetbrains.plugins.webDeployment.config

import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.ssh.config.unified.SshConfig

enum class AccessType(val title: String) { SFTP("SFTP"), FTP("FTP"), LOCAL("Local or mounted folder") }

class FileTransferConfig {
  var accessType: AccessType = AccessType.SFTP
  var host: String? = null
    get() = sshConfig?.host ?: field
  var port: Int = 22
    get() = sshConfig?.port ?: field
  var isAnonymous: Boolean = false
  var authType: AuthType = AuthType.PASSWORD
  var privateKeyFile: String? = null
  var userName: String? = null
    get() = sshConfig?.username ?: field
  var password: String? = null
  var isPasswordMemoryOnly: Boolean = true
  var rootFolder: String? = ""
  /** When set, host, port and user follow it. */
  var sshConfig: SshConfig? = null

  fun setLiteralPort(port: String) {
    this.port = port.toInt()
  }

  /** The SSH configuration's data when one is set, else these settings. */
  fun credentials(): RemoteCredentials = sshConfig?.copyToCredentials()
    ?: RemoteCredentialsHolder(host, port, userName, password, password, authType, privateKeyFile)

  enum class Origin { Default }
}

class WebServerGroupingWrap(val servers: List<WebServerConfig>)

class GroupedServersConfigManager {
  private val servers = java.util.concurrent.CopyOnWriteArrayList<WebServerConfig>()

  val flattenedServers: List<WebServerConfig> get() = servers.toList()
  val groupedServers: List<WebServerGroupingWrap> get() = listOf(WebServerGroupingWrap(servers.toList()))

  fun addServer(server: WebServerConfig) {
    servers.add(server)
  }

  companion object {
    @JvmStatic fun getInstance(project: Project?): GroupedServersConfigManager =
      Project.orDefault(project).getService(GroupedServersConfigManager::class.java)
  }
}

class PublishConfig(val project: Project?) {
  private val mappings = mutableMapOf<String, List<DeploymentPathMapping>>()
  private val excluded = mutableMapOf<String, List<String>>()
  var promptOnRemoteOverwrite = PromptOnRemoteOverwrite.NEVER
  var excludeMask: String = DEFAULT_EXCLUDES.joinToString(";")
  var autoUploadServerId: String? = null

  fun getPathMappings(serverId: String): List<DeploymentPathMapping> = mappings[serverId].orEmpty()
  fun setPathMappings(serverId: String, pathMappings: List<DeploymentPathMapping>) {
    mappings[serverId] = pathMappings
  }

  fun setExcludedPaths(serverId: String, paths: List<String>) {
    excluded[serverId] = paths
  }

  enum class PromptOnRemoteOverwrite { NEVER, CHECK_TIMESTAMP }

  companion object {
    @JvmField val DEFAULT_EXCLUDES = arrayOf(".svn", ".cvsignore", ".DS_Store", "CVS", ".hg", ".git")

    @JvmStatic fun getInstance(project: Project?): PublishConfig = Project.orDefault(project).getService(PublishConfig::class.java)
  }
}

object WebDeploymentCredentialHelper {
  @JvmStatic fun saveCredentials(server: WebServerConfig, userName: String?, password: String?, memoryOnly: Boolean) {
    server.fileTransferConfig.userName = userName
    server.fileTransferConfig.password = password
    server.fileTransferConfig.isPasswordMemoryOnly = memoryOnly
  }
}
