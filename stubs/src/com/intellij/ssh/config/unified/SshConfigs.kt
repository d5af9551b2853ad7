// Stand-in for the host's SSH configurations, kept in memory: register, list and find.
package com.intellij.ssh.config.unified

import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.remote.PresentableId
import com.intellij.remote.RemoteConnectionType
import com.intellij.remote.RemoteConnector
import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.ssh.ui.unified.SshUiData
import java.util.UUID

class SshConfig @JvmOverloads constructor(
  val host: String,
  val port: Int,
  val username: String,
  val authType: AuthType,
  val password: String? = null,
  val passphrase: String? = null,
  val keyPath: String? = null,
  val isSavePassword: Boolean = false,
  val isSavePassphrase: Boolean = false,
  private val customName: String? = null,
  override val id: String = UUID.randomUUID().toString(),
) : RemoteConnector {
  override val type: RemoteConnectionType get() = RemoteConnectionType.SSH_CONFIG
  override val name: String get() = customName ?: presentableShortName
  val presentableShortName: String get() = "$username@$host:$port"

  fun copyToCredentials() = RemoteCredentialsHolder(host, port, username, password, passphrase, authType, keyPath, isSavePassword, isSavePassphrase)
  fun createPresentableId() = PresentableId(id, name)
  override fun toString() = name
}

class SshConfigManager private constructor() {
  private val list = java.util.concurrent.CopyOnWriteArrayList<SshConfig>()

  val configs: List<SshConfig> get() = list.toList()

  fun findCurrentDataById(id: String): SshUiData? = list.firstOrNull { it.id == id }?.let { SshUiData(it) }
  fun findCurrentData(id: PresentableId): SshUiData? = id.id?.let { findCurrentDataById(it) }
  fun getConfigFromInitialMappingNameToId(name: String): SshConfig? = list.firstOrNull { it.name == name }

  /**
   * projectLevel is ignored and the config lives only in memory, while the platform stores
   * project-level and global SSH configs in its settings.
   */
  fun register(projectLevel: Boolean, host: String, port: String, username: String, authType: AuthType, password: String?,
               passphrase: String?, savePassword: Boolean, savePassphrase: Boolean, keyPath: String?, customName: String?): SshConfig? =
    SshConfig(host, port.toInt(), username, authType, password, passphrase, keyPath, savePassword, savePassphrase, customName).also { list.add(it) }

  companion object {
    private val instance = SshConfigManager()
    @JvmStatic fun getInstance(project: Project?): SshConfigManager = instance
  }
}
