// Stand-in for the Terminal plug-in's widget: it only holds the session's connector.
package com.intellij.terminal.ui

import com.jediterm.terminal.TtyConnector

class TerminalWidget(val title: String) {
  var ttyConnector: TtyConnector? = null
    private set

  fun connectToTty(connector: TtyConnector) {
    ttyConnector = connector
  }
}
