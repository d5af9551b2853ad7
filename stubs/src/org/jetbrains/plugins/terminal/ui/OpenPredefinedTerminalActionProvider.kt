// Stand-in for the Terminal plug-in's extension point for predefined sessions.
package org.jetbrains.plugins.terminal.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface OpenPredefinedTerminalActionProvider {
  fun listOpenPredefinedTerminalActions(project: Project): List<AnAction>

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<OpenPredefinedTerminalActionProvider>("org.jetbrains.plugins.terminal.openPredefinedTerminalProvider")
  }
}
