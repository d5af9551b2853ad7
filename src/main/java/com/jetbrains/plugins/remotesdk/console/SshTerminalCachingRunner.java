package com.jetbrains.plugins.remotesdk.console;

import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkException;
import com.intellij.ssh.channels.ShellChannel;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

/**
 * A runner that connects before the terminal tab opens, so connection errors come first; the open shell channel is then
 * handed to the process.
 */
public class SshTerminalCachingRunner extends SshTerminalDirectRunner {
  /**
   * Volatile so that a channel set by connect on one thread is seen by getShellChannel on another.
   */
  private volatile ShellChannel myChannel;

  public SshTerminalCachingRunner(Project project, RemoteCredentials credentials, Charset charset) {
    super(project, credentials, charset);
  }

  public void connect() throws RemoteSdkException {
    myChannel = createShellChannel();
  }

  @Override
  protected @NotNull ShellChannel getShellChannel() throws RemoteSdkException {
    ShellChannel channel = myChannel;
    // The cached channel is handed out only once: it is cleared here, and later calls open a new
    // channel.
    myChannel = null;
    return channel != null ? channel : createShellChannel();
  }
}
