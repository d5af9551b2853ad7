package com.jetbrains.plugins.remotesdk.target.ssh.target;

/**
 * A run target on a host reached with one of the SSH configurations.
 */
public class SshTargetEnvironmentConfiguration extends SshTargetEnvironmentConfigurationBase {
  public SshTargetEnvironmentConfiguration() {
    // "ssh/sftp" is the same id that SshTargetType is registered with.
    super("ssh/sftp");
  }
}
