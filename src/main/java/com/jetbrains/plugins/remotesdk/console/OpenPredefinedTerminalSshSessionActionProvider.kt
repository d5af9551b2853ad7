/*
 * Fills the terminal's list of predefined sessions with one action per remote connector, in the
 * order and without the repeats that getSortedUniqueRemoteConnectors gives. Choosing an action
 * connects over SSH through RunSshConsoleAction and runs the session in an
 * SshTerminalCachingRunner using the project's console charset.
 */
package com.jetbrains.plugins.remotesdk.console

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteConnector
import com.intellij.serviceContainer.AlreadyDisposedException
import org.jetbrains.plugins.terminal.ui.OpenPredefinedTerminalActionProvider

class OpenPredefinedTerminalSshSessionActionProvider : OpenPredefinedTerminalActionProvider {
  override fun listOpenPredefinedTerminalActions(project: Project): List<AnAction> =
    try {
      RemoteConnectionUtil.getSortedUniqueRemoteConnectors(project).map { OpenRemoteConnectionAction(it, project) }
    }
    catch (_: AlreadyDisposedException) {
      // If the project is disposed while connectors are read, the terminal gets no entries instead
      // of an error.
      emptyList()
    }

  private class OpenRemoteConnectionAction(val connector: RemoteConnector, val project: Project) :
    DumbAwareAction(getName(connector)) {

    override fun actionPerformed(e: AnActionEvent) {
      RunSshConsoleAction.connectToSsh(project, connector, e.getData(PlatformDataKeys.TOOL_WINDOW_CONTENT_MANAGER)) {
        SshTerminalCachingRunner(project, it, SshConsoleOptionsProvider.getInstance(project).charset)
      }
    }
  }
}
