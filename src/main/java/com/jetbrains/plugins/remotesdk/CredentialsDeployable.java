/*
 * Turns remote credentials into a deployment server whose file-transfer settings are copied from
 * them; the id and name are set separately, since credentials carry neither. One
 * FileTransferConfig lives as long as the object, and resetCredentials rewrites it in place, so a
 * caller holding the result of getFileTransferConfig sees later resets. validateFast checks the
 * copied values without opening a connection.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.remote.AuthType;
import com.intellij.remote.RemoteCredentials;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A deployment server made from remote credentials: its SFTP transfer settings are the credentials' host, port and login.
 */
public class CredentialsDeployable implements Deployable {
  /**
   * Created once and never replaced; the constructor and resetCredentials only overwrite its
   * fields.
   */
  private final FileTransferConfig myFileTransferConfig = new FileTransferConfig();
  /**
   * Empty until setId is called, so getId never returns null.
   */
  private String myId = "";
  private String myName = "";

  public CredentialsDeployable(@NotNull RemoteCredentials credentials) {
    resetCredentials(credentials);
  }

  public void resetCredentials(@NotNull RemoteCredentials credentials) {
    // Every reset sets SFTP, whatever the config held before.
    myFileTransferConfig.setAccessType(AccessType.SFTP);
    myFileTransferConfig.setHost(credentials.getHost());
    myFileTransferConfig.setPort(credentials.getPort());
    myFileTransferConfig.setUserName(credentials.getUserName());
    myFileTransferConfig.setAuthType(credentials.getAuthType());
    myFileTransferConfig.setPrivateKeyFile(credentials.getPrivateKeyFile());
    // The config has a single secret slot: with KEY_PAIR it carries the key's passphrase, with any
    // other auth type the password.
    myFileTransferConfig.setPassword(credentials.getAuthType() == AuthType.KEY_PAIR ? credentials.getPassphrase() : credentials.getPassword());
  }

  @Override
  public @NotNull String getId() {
    return myId;
  }

  public void setId(@NotNull String id) {
    myId = id;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  public void setName(@NotNull String name) {
    myName = name;
  }

  @Override
  public @NotNull FileTransferConfig getFileTransferConfig() {
    return myFileTransferConfig;
  }

  public @NotNull AccessType getAccessType() {
    return myFileTransferConfig.getAccessType();
  }

  /**
   * Checks what needs no connection: a host, a user name and a port from 1 to 65535. Returns the problem, or null.
   */
  public @Nullable @Nls String validateFast() {
    // The checks run host, then user name, then port, and the first failure is returned, so at
    // most one message comes back.
    if (StringUtil.isEmpty(myFileTransferConfig.getHost())) return RemoteSdkBundle.message("validation.host.is.empty");
    if (StringUtil.isEmpty(myFileTransferConfig.getUserName())) return RemoteSdkBundle.message("validation.user.name.is.empty");
    int port = myFileTransferConfig.getPort();
    // Both bounds are inclusive: port 0 gives the invalid-port message with "0", port 22 passes
    // and 65536 fails.
    if (port < 1 || port > 65535) return RemoteSdkBundle.message("validation.port.is.invalid", String.valueOf(port));
    return null;
  }
}
