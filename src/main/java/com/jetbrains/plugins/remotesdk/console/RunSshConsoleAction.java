/*
 * Opens an SSH terminal tab: it picks a remote connector, turns it into credentials, connects in
 * the background, and then adds a session to the terminal tool window on the UI thread.
 * actionPerformed takes a connector from the event context, which this class never finds but
 * subclasses may, or else shows a RemoteDataProducer chooser seeded with the type, id and data
 * saved in SshConsoleOptionsProvider. From there connectToSsh produces credentials, builds a
 * runner through a factory, and connectToSshUnderProgress runs a cancellable background task. That
 * task connects, posts session creation to the UI thread if the project is still alive, and on a
 * connection error logs it and shows a dialog unless the user cancelled.
 */
package com.jetbrains.plugins.remotesdk.console;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.remote.RemoteConnector;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkException;
import com.intellij.ui.AppUIUtil;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresEdt;
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.TerminalToolWindowManager;

public class RunSshConsoleAction extends AnAction implements DumbAware {
  private static final Logger LOGGER = Logger.getInstance(RunSshConsoleAction.class);

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update does nothing but read the project, so it can run on a background thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // Hidden without a project; actionPerformed checks again because the event can still reach it
    // with no project.
    e.getPresentation().setEnabledAndVisible(e.getProject() != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent event) {
    final Project project = event.getData(CommonDataKeys.PROJECT);
    if (project == null) {
      return;
    }
    final SshConsoleOptionsProvider optionsProvider = SshConsoleOptionsProvider.getInstance(project);
    // The base method always returns null, so the chooser is shown; a subclass that overrides
    // getContextRemoteConnector skips the chooser.
    final RemoteConnector contextConnector = getContextRemoteConnector(event);
    if (contextConnector != null) {
      // A null content manager lets the terminal tool window decide where the new tab goes.
      connectToSsh(project, optionsProvider, contextConnector, null);
    } else {
      new RemoteDataProducer()
        .withActionEvent(event)
        .withShowProjectLevelServers(true)
        .selectRemoteConnector(
          optionsProvider.getConnectionType(),
          optionsProvider.getConnectionId(),
          optionsProvider.getAdditionalData(),
          connector -> connectToSsh(project, optionsProvider, connector, null)
        );
    }
  }

  @RequiresEdt
  private void connectToSsh(
    @NotNull Project project,
    @NotNull SshConsoleOptionsProvider optionsProvider,
    @NotNull RemoteConnector connector,
    @Nullable ContentManager contentManager) {

    // Enforces @RequiresEdt at run time; the chooser callback and the context path must both reach
    // this on the UI thread.
    ThreadingAssertions.assertEventDispatchThread();

    connectToSsh(project, connector, contentManager, credentials -> getRunner(project, optionsProvider, credentials));
  }

  /**
   * Entry point for callers that bring their own runner factory. If credentials come back null,
   * nothing happens and no error is shown.
   */
  public static void connectToSsh(
    @NotNull Project project,
    @NotNull RemoteConnector connector,
    @Nullable ContentManager contentManager,
    @NotNull Function<RemoteCredentials, SshTerminalCachingRunner> runnerFactory) {
    RemoteDataProducer.produceRemoteCredentials(
        project, connector,
        credentials -> {
          if (credentials != null) {
            SshTerminalCachingRunner runner = runnerFactory.apply(credentials);
            // Set before the progress task is built, because the task title and the tab title both
            // read runner.getDefaultTabTitle.
            runner.useConnectorPresentableName(connector);
            connectToSshUnderProgress(project, runner, credentials, contentManager);
          }
        }
    );
  }

  /**
   * Override point; by default the project's SshTerminalRunnerFactory builds the runner from the
   * saved options and the credentials.
   */
  @NotNull
  protected SshTerminalCachingRunner getRunner(Project project,
                                               SshConsoleOptionsProvider optionsProvider,
                                               RemoteCredentials data) {
    return SshTerminalRunnerFactory.getInstance(project).createRunner(optionsProvider, data);
  }

  @Nullable
  protected RemoteConnector getContextRemoteConnector(@NotNull AnActionEvent event) {
    return null;
  }

  public static void connectToSshUnderProgress(@NotNull Project project,
                                               @NotNull SshTerminalCachingRunner runner,
                                               @NotNull RemoteCredentials data,
                                               @Nullable ContentManager contentManager) {
    // The true argument makes the task cancellable, which is why createTerminalSession checks the
    // indicator before it reports an error.
    ProgressManager.getInstance().run(
      new Task.Backgroundable(
        project,
        RemoteSdkBundle.message("progress.title.connecting.to", runner.getDefaultTabTitle()),
        true) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          // getTitle passes the progress title on, so the error dialog has the same "connecting
          // to" title.
          createTerminalSession(indicator, contentManager, runner, data, project, getTitle());
        }
      }
    );
  }

  private static void createTerminalSession(@NotNull ProgressIndicator indicator,
                                            @Nullable ContentManager contentManager,
                                            SshTerminalCachingRunner runner,
                                            RemoteCredentials data,
                                            Project project,
                                            @NlsContexts.DialogTitle String title) {
    try {
      // Blocks on the background thread; the tool window is touched only after connect returns
      // without throwing.
      runner.connect();
      // Session creation is UI work, so it is posted to the UI thread and skipped if the project
      // is disposed in the meantime.
      AppUIUtil.invokeLaterIfProjectAlive(
        project,
        () -> TerminalToolWindowManager.getInstance(project).createNewSession(runner, null, contentManager)
      );
    }
    catch (RemoteSdkException e) {
      // Only RemoteSdkException is caught here. After a cancel it is dropped silently, so
      // cancelling never shows an error dialog.
      if (!indicator.isCanceled()) {
        LOGGER.warn("unable to get session for " + data, e);
        AppUIUtil.invokeLaterIfProjectAlive(project, () -> Messages.showErrorDialog(project, e.getMessage(), title));
      }
    }
  }
}
