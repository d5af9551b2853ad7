/*
 * Project service that builds SshTerminalCachingRunner instances with the charset from the console
 * options; the class and createRunner are open so a subclass can change what runner is made.
 */
package com.jetbrains.plugins.remotesdk.console

import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials

open class SshTerminalRunnerFactory(val project: Project) {

  open fun createRunner(optionsProvider: SshConsoleOptionsProvider, data: RemoteCredentials): SshTerminalCachingRunner {
    return SshTerminalCachingRunner(project, data, optionsProvider.charset)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): SshTerminalRunnerFactory = project.getService(SshTerminalRunnerFactory::class.java)
  }
}
