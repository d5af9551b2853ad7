/*
 * Runs a terminal whose process is an interactive SSH shell opened with a PTY from the stored
 * credentials. createProcess opens a channel through the overridable getShellChannel, types a
 * quoted cd command when a starting directory is given, records usage, and wraps the channel in
 * SshShellProcess. createTtyConnector then adapts that process using the default charset. The
 * starting directory comes from saved tab state, or, when the advanced setting allows, from the
 * deployment server whose SSH configuration resolves to the same credentials. The tab title is the
 * connector name when one was set, otherwise host:port.
 */
package com.jetbrains.plugins.remotesdk.console;

import com.intellij.execution.CommandLineUtil;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteConnectionType;
import com.intellij.remote.RemoteConnector;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkException;
import com.intellij.ssh.RemoteCredentialsUtil;
import com.intellij.ssh.SshException;
import com.intellij.ssh.channels.ShellChannel;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.process.SshShellProcess;
import com.jediterm.terminal.TtyConnector;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.jetbrains.plugins.terminal.AbstractTerminalRunner;
import org.jetbrains.plugins.terminal.ShellStartupOptions;
import org.jetbrains.plugins.terminal.TerminalTabState;
import org.jetbrains.plugins.terminal.fus.TerminalUsageTriggerCollector;

public class SshTerminalDirectRunner extends AbstractTerminalRunner<SshShellProcess> {
  private final RemoteCredentials myCredentials;
  private final Charset myDefaultCharset;
  @Nullable
  @Nls private String myPresentableName;

  public SshTerminalDirectRunner(Project project, RemoteCredentials credentials, Charset defaultCharset) {
    super(project);
    myCredentials = credentials;
    myDefaultCharset = defaultCharset;
  }

  void useConnectorPresentableName(@NotNull RemoteConnector connector) {
    if (connector.getType() != RemoteConnectionType.NONE) {
      myPresentableName = connector.getName();
    }
  }

  @NotNull
  @Override
  public SshShellProcess createProcess(@NotNull ShellStartupOptions options) throws ExecutionException {
    try {
      ShellChannel channel = getShellChannel();

      String workingDirectoryPath = options.getWorkingDirectory();
      if (workingDirectoryPath != null) {
        try {
          // The directory change is sent as typed shell input after the shell starts, so it
          // depends on the remote shell accepting POSIX cd syntax.
          issueCdCommand(channel, workingDirectoryPath);
        }
        catch (IOException e) {
          // Closes the channel so a failed write does not leave an open SSH channel behind; the
          // rethrown error is wrapped below.
          channel.close();
          throw e;
        }
      }
      TerminalUsageTriggerCollector.triggerSshShellStarted(myProject);
      return new SshShellProcess(channel);
    }
    catch (Exception e) {
      // Every failure, including RemoteSdkException from opening the channel, reaches the caller
      // as a java.util.concurrent.ExecutionException.
      throw new ExecutionException(e.getMessage(), e);
    }
  }

  /**
   * Override point for subclasses that supply a channel another way; by default a new channel is
   * opened on each call.
   */
  protected @NotNull ShellChannel getShellChannel() throws RemoteSdkException {
    return createShellChannel();
  }

  /**
   * Final, so subclasses can reuse channel opening but not change it: PTY allocation is always on,
   * and SshException is rethrown as RemoteSdkException.
   */
  protected final @NotNull ShellChannel createShellChannel() throws RemoteSdkException {
    try {
      return RemoteCredentialsUtil.connectionBuilder(myCredentials, myProject)
        .shellBuilder()
        .withAllocatePty(true)
        .openChannel();
    }
    catch (SshException e) {
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }

  protected static void issueCdCommand(@NotNull ShellChannel channel, @NotNull String workingDirectoryPath) throws IOException {
    // posixQuote keeps a path with spaces or shell characters as one argument; the trailing
    // newline submits the command.
    String posixCdCommand = "cd " + CommandLineUtil.posixQuote(workingDirectoryPath) + "\n";
    channel.getOutputStream().write(posixCdCommand.getBytes(StandardCharsets.UTF_8));
    channel.getOutputStream().flush();
  }

  @Override
  public @Nullable String getCurrentWorkingDir(@Nullable TerminalTabState state) {
    // Saved tab state wins even when its stored directory is null, so a restored tab never falls
    // through to deployment lookup.
    if (state != null) {
      return state.myWorkingDirectory;
    }

    if (!AdvancedSettings.getBoolean("start.ssh.session.in.deployment.directory")) {
      return null;
    }

    PublishConfig publishConfig = PublishConfig.getInstance(myProject);
    for (WebServerGroupingWrap webServers : GroupedServersConfigManager.getInstance(myProject).getGroupedServers()) {
      for (WebServerConfig webServer : webServers.getServers()) {
        SshConfig config = webServer.findSshConfig(myProject);
        // Matches by equality of the whole credentials object; the first matching server in
        // grouping order decides the directory.
        if (config != null && Objects.equals(config.copyToCredentials(), myCredentials)) {
          return getCurrentWorkingDir(publishConfig, webServer);
        }
      }
    }

    return null;
  }

  @VisibleForTesting
  public static String getCurrentWorkingDir(@NotNull PublishConfig publishConfig,
                                            @NotNull WebServerConfig webServer) {
    // Trimming one trailing "/" avoids a doubled slash when the path is joined. Root "/srv/" with
    // one mapping whose deploy path is "/app" gives "/srv/app". With zero or several mappings the
    // root alone is used, and root "/" trims to empty and so gives "/".
    String remoteFolder = StringUtil.trimEnd(webServer.getFileTransferConfig().getRootFolder(), "/");
    List<DeploymentPathMapping> paths = publishConfig.getPathMappings(webServer.getId());
    return paths.size() == 1
           ? remoteFolder + paths.get(0).getDeployPath()
           : remoteFolder.isEmpty() ? "/" : remoteFolder;
  }

  @NotNull
  @Override
  public TtyConnector createTtyConnector(@NotNull SshShellProcess process) {
    // Output from the shell process is decoded with the charset passed in at construction.
    return new JschProcessTtyConnector(process, myDefaultCharset);
  }

  @NotNull
  @Override
  public String getDefaultTabTitle() {
    // Without a connector name the title is host and literal port, for example "host:22".
    return myPresentableName != null ? myPresentableName : myCredentials.getHost() + ":" + myCredentials.getLiteralPort();
  }

  @Override
  public boolean isTerminalSessionPersistent() {
    return false;
  }
}
