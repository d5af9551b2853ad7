// Stand-in for the remote-development backend's terminals: bound widgets are counted, connectors pass through.
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.project.Project
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.TtyConnector

class BackendTerminalManager {
  val terminalCreationInProcess = ThreadLocal<Boolean>()
  val boundWidgets = java.util.concurrent.CopyOnWriteArrayList<TerminalWidget>()

  companion object {
    @JvmStatic fun getInstance(project: Project): BackendTerminalManager = project.getService(BackendTerminalManager::class.java)
    @JvmStatic fun bindTerminal(project: Project, widget: TerminalWidget) {
      getInstance(project).boundWidgets.add(widget)
    }
  }
}

class BackendTtyConnector(val project: Project, val delegate: TtyConnector) : TtyConnector by delegate
