// Stand-in for the Terminal plug-in's usage statistics: nothing is collected.
package org.jetbrains.plugins.terminal.fus

import com.intellij.openapi.project.Project

object TerminalUsageTriggerCollector {
  /**
   * Logs nothing; the plug-in records a usage event.
   */
  @JvmStatic fun triggerSshShellStarted(project: Project) {}
}
