// Stand-in for the Terminal plug-in's runner: starts a process for a tab and hands a TtyConnector to a widget.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.terminal.ui.TerminalWidget;
import com.jediterm.terminal.TtyConnector;

public abstract class AbstractTerminalRunner<T extends Process> {
  protected final Project myProject;

  protected AbstractTerminalRunner(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public abstract T createProcess(ShellStartupOptions options) throws Exception;

  public abstract TtyConnector createTtyConnector(T process);

  public abstract String getDefaultTabTitle();

  public abstract boolean isTerminalSessionPersistent();

  public String getCurrentWorkingDir(TerminalTabState state) {
    return null;
  }

  public TtyConnector createTtyConnector(ShellStartupOptions startupOptions) {
    try {
      return createTtyConnector(createProcess(startupOptions));
    }
    catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public TerminalWidget createShellTerminalWidget(Disposable parent, ShellStartupOptions startupOptions) {
    // The process starts on the calling thread and parent is ignored here, unlike the host's
    // runner, which starts it in the background and disposes the widget with parent.
    TerminalWidget widget = new TerminalWidget(getDefaultTabTitle());
    widget.connectToTty(createTtyConnector(startupOptions));
    return widget;
  }
}
