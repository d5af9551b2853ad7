/*
 * Chooses the SSH terminal runner by application mode. A remote-development host gets the backend
 * runner, and any other mode gets the base factory's runner.
 */
package com.intellij.remoteRun.terminal.backend.split

import com.intellij.idea.AppMode
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.jetbrains.plugins.remotesdk.console.SshConsoleOptionsProvider
import com.jetbrains.plugins.remotesdk.console.SshTerminalCachingRunner
import com.jetbrains.plugins.remotesdk.console.SshTerminalRunnerFactory

class BackendSshTerminalRunnerFactory(project: Project) : SshTerminalRunnerFactory(project) {
  override fun createRunner(optionsProvider: SshConsoleOptionsProvider, data: RemoteCredentials): SshTerminalCachingRunner {
    if (AppMode.isRemoteDevHost()) {
      // The charset comes from the console options provider.
      return BackendSshTerminalCachingRunner(project, data, optionsProvider.charset)
    }

    return super.createRunner(optionsProvider, data)
  }
}
