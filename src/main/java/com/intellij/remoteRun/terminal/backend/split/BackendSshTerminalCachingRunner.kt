/*
 * Extends the cached SSH terminal runner for a backend-hosted IDE. Every TTY connector from the
 * base runner is wrapped in a BackendTtyConnector, and every new shell widget is registered with
 * the project's BackendTerminalManager.
 */
package com.intellij.remoteRun.terminal.backend.split

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.TtyConnector
import com.jetbrains.plugins.remotesdk.console.SshTerminalCachingRunner
import com.jetbrains.rd.platform.util.noReenter
import com.jetbrains.rdserver.terminal.BackendTerminalManager
import com.jetbrains.rdserver.terminal.BackendTtyConnector
import org.jetbrains.plugins.terminal.ShellStartupOptions
import java.nio.charset.Charset

class BackendSshTerminalCachingRunner(
  project: Project, data: RemoteCredentials, charset: Charset,
) : SshTerminalCachingRunner(project, data, charset) {

  override fun createTtyConnector(startupOptions: ShellStartupOptions): TtyConnector {
    // The base runner opens the SSH connection first, and the backend wrapper then takes that
    // connector as its delegate.
    val connector = super.createTtyConnector(startupOptions)
    return BackendTtyConnector(getProject(), connector)
  }

  override fun createShellTerminalWidget(parent: Disposable, startupOptions: ShellStartupOptions): TerminalWidget {
    // The widget must be fully built by the base class before it can be bound.
    val widget = super.createShellTerminalWidget(parent, startupOptions)

    // The binding runs inside noReenter on the manager's terminalCreationInProcess.
    BackendTerminalManager.getInstance(getProject()).terminalCreationInProcess.noReenter {
      BackendTerminalManager.bindTerminal(getProject(), widget)
    }

    return widget
  }
}
