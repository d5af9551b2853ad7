// Stand-in for the Terminal plug-in: startup options, tab state, the tool window's sessions, usage statistics and predefined actions.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.project.Project
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.content.ContentManager

class ShellStartupOptions(val workingDirectory: String?)

class TerminalTabState {
  @JvmField var myWorkingDirectory: String? = null
}

/** Opens sessions as widgets; a host joins a widget's connector to its console. */
class TerminalToolWindowManager(private val project: Project) {
  val widgets = java.util.concurrent.CopyOnWriteArrayList<TerminalWidget>()

  /**
   * Ignores contentManager, so no tab opens, unlike the plug-in.
   */
  fun createNewSession(runner: AbstractTerminalRunner<*>, tabState: TerminalTabState?, contentManager: ContentManager?) {
    val options = ShellStartupOptions(runner.getCurrentWorkingDir(tabState))
    widgets.add(runner.createShellTerminalWidget(project, options))
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): TerminalToolWindowManager = project.getService(TerminalToolWindowManager::class.java)
  }
}
