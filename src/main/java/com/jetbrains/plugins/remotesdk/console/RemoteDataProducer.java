/*
 * Asks the user to pick one of the project's remote connectors and remembers the pick in the
 * project's SSH console options. It is set up by chaining withActionEvent and
 * withShowProjectLevelServers, and selectRemoteConnector needs the event set first.
 * produceRemoteCredentials turns a chosen connector into credentials.
 */
package com.jetbrains.plugins.remotesdk.console;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.remote.RemoteConnectionType;
import com.intellij.remote.RemoteConnector;
import com.intellij.remote.RemoteCredentials;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user choose one of the project's remote connectors, and turns a connector into credentials.
 */
public class RemoteDataProducer {
  private @Nullable AnActionEvent myEvent;
  /**
   * False by default, which hides deployment-server connectors from the choice.
   */
  private boolean myShowProjectLevelServers;

  public RemoteDataProducer withActionEvent(@NotNull AnActionEvent event) {
    myEvent = event;
    return this;
  }

  public RemoteDataProducer withShowProjectLevelServers(boolean show) {
    myShowProjectLevelServers = show;
    return this;
  }

  /**
   * Offers the connectors with the saved one (type and id) preselected, else the first; the choice is saved and handed on.
   */
  public void selectRemoteConnector(@Nullable RemoteConnectionType type,
                                    @Nullable String id,
                                    @Nullable String additionalData,
                                    @NotNull Consumer<RemoteConnector> consumer) {
    // Throws NullPointerException when withActionEvent was not called first.
    Project project = Objects.requireNonNull(myEvent).getProject();
    if (project == null) return;
    List<RemoteConnector> connectors = ContainerUtil.filter(
      RemoteConnectionUtil.getSortedUniqueRemoteConnectors(project),
      connector -> myShowProjectLevelServers || connector.getType() != RemoteConnectionType.DEPLOYMENT_SERVER);
    String title = RemoteSdkBundle.message("dialog.title.select.host.to.connect");
    // When every connector was filtered out, an error dialog replaces the chooser and the consumer
    // is not called.
    if (connectors.isEmpty()) {
      Messages.showErrorDialog(project, RemoteSdkBundle.message("dialog.message.no.ssh.configurations"), title);
      return;
    }
    RemoteConnector saved = ContainerUtil.find(connectors, c -> c.getType() == type && Objects.equals(c.getId(), id));
    // The dialog is editable, so the answer may be a listed name, typed text, or null on cancel.
    String chosen = Messages.showEditableChooseDialog(
      RemoteSdkBundle.message("dialog.message.select.host.to.connect"), title,
      ContainerUtil.map(connectors, RemoteConnector::getName).toArray(new String[0]),
      (saved != null ? saved : connectors.get(0)).getName());
    // Names may repeat, so the saved connector wins while its name is kept; otherwise the first
    // connector with the chosen name is taken. Text matching no name, or a cancel, gives null and
    // ends the call.
    RemoteConnector connector = saved != null && saved.getName().equals(chosen) ? saved : ContainerUtil.find(connectors, c -> c.getName().equals(chosen));
    if (connector == null) return;

    SshConsoleOptionsProvider options = SshConsoleOptionsProvider.getInstance(project);
    // The choice is stored before the consumer runs, so the next call preselects it.
    options.setConnectionType(connector.getType());
    options.setConnectionId(connector.getId());
    options.setAdditionalData(additionalData);
    consumer.accept(connector);
  }

  public static void produceRemoteCredentials(@NotNull Project project,
                                              @NotNull RemoteConnector connector,
                                              @NotNull Consumer<RemoteCredentials> consumer) {
    // The consumer gets null for connector types that RemoteConnectionUtil does not map to
    // credentials.
    consumer.accept(RemoteConnectionUtil.getCredentials(connector));
  }
}
