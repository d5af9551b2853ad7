package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard

import com.intellij.openapi.Disposable
import com.intellij.remote.AuthType
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.ui.unified.SshUiData

/** What the wizard's connection and authentication steps collect: a new SSH configuration's fields, or an existing one. */
class ConnectionData : Disposable {
  var host: String = ""
  /**
   * Starts at 22, the standard SSH port.
   */
  var port: Int = 22
  var username: String = ""
  var authType: AuthType = AuthType.PASSWORD
  var password: String? = null
  var passphrase: String? = null
  var privateKey: String? = null
  var savePassword: Boolean = false
  var savePassphrase: Boolean = false
  var useExistingConfig: Boolean = false
  var existingConfig: SshConfig? = null

  /** The chosen configuration, or one made of the entered fields (not registered). */
  val resultingSshUiData: SshUiData
    get() = SshUiData(existingConfig.takeIf { useExistingConfig }
                      ?: SshConfig(host, port, username, authType, password, passphrase, privateKey, savePassword, savePassphrase))

  /**
   * Recomputed on every read from the current fields.
   */
  val resultingCredentialsLine: String get() = resultingSshUiData.config.presentableShortName

  override fun dispose() = Unit
}
