// Stand-in for the host's rsync settings page; rsync is taken from PATH.
package com.intellij.ssh.rsync

import com.intellij.openapi.options.Configurable
import javax.swing.JComponent
import javax.swing.JLabel

class RsyncConfigurable : Configurable {
  override fun getDisplayName() = "rsync"
  override fun createComponent(): JComponent = JLabel("rsync and ssh are taken from PATH")
  override fun apply() {}
}
