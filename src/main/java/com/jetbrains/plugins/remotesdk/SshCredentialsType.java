/*
 * Registers the credentials type for SSH logins entered by hand, held in a
 * RemoteCredentialsHolder; getInstance returns the registered extension of this class and fails
 * when there is none.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.util.Key;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.ext.RemoteCredentialsHandler;

/**
 * Credentials entered directly: host, port, user and password or key.
 */
public class SshCredentialsType extends CredentialsType<RemoteCredentialsHolder> {
  /**
   * The key under which the base type handles credentials of this kind, created once for the
   * class.
   */
  private static final Key<RemoteCredentialsHolder> SSH_CREDENTIALS = Key.create("SSH_CREDENTIALS");

  public static SshCredentialsType getInstance() {
    return EP_NAME.findExtensionOrFail(SshCredentialsType.class);
  }

  protected SshCredentialsType() {
    super(RemoteSdkBundle.message("ssh.credential.type.name"), "ssh://");
  }

  @Override
  public Key<RemoteCredentialsHolder> getCredentialsKey() {
    return SSH_CREDENTIALS;
  }

  @Override
  public RemoteCredentialsHandler getHandler(RemoteCredentialsHolder credentials) {
    // Each call returns a new handler with no overrides, so every handler method keeps its
    // interface default.
    return new RemoteCredentialsHandler() {
    };
  }

  @Override
  public RemoteCredentialsHolder createCredentials() {
    return new RemoteCredentialsHolder();
  }
}
