// Stand-in for the host's SSH configuration as edited in the UI.
package com.intellij.ssh.ui.unified

import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.ssh.config.unified.SshConfig

class SshUiData(val config: SshConfig) {
  fun copyToCredentials(): RemoteCredentialsHolder = config.copyToCredentials()
}
