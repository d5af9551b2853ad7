package com.jetbrains.plugins.remotesdk.target.ssh.target;

import com.intellij.execution.target.TargetEnvironmentConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.ui.unified.SshUiData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run target reached over SSH: the SSH configuration it connects with and, while it is being edited, the connection's UI data.
 */
public abstract class SshTargetEnvironmentConfigurationBase extends TargetEnvironmentConfiguration {
  private @Nullable SshConfig mySshConfig;
  private @Nullable SshUiData mySshUiData;

  protected SshTargetEnvironmentConfigurationBase(@NotNull String typeId) {
    super(typeId);
  }

  public @Nullable SshConfig getSshConfig() {
    return mySshConfig;
  }

  public void setSshConfig(@Nullable SshConfig sshConfig) {
    mySshConfig = sshConfig;
  }

  public @Nullable SshUiData getSshUiData() {
    return mySshUiData;
  }

  public void setSshUiData(@Nullable SshUiData sshUiData) {
    mySshUiData = sshUiData;
  }

  /**
   * Ignores the project and returns the stored configuration. findRemoteCredentials and
   * asSshConfiguration both go through this method, so overriding it changes both.
   */
  public @Nullable SshConfig findSshConfig(@Nullable Project project) {
    return mySshConfig;
  }

  public @Nullable RemoteCredentials findRemoteCredentials(@Nullable Project project) {
    SshConfig config = findSshConfig(project);
    // No configuration means no credentials.
    return config == null ? null : config.copyToCredentials();
  }

  /** A plain SSH target with the same SSH configuration, project root and rsync choice. */
  public @NotNull SshTargetEnvironmentConfiguration asSshConfiguration(@Nullable Project project) {
    // The SSH UI data is not carried over to the copy.
    SshTargetEnvironmentConfiguration result = new SshTargetEnvironmentConfiguration();
    result.setSshConfig(findSshConfig(project));
    result.setProjectRootOnTarget(getProjectRootOnTarget());
    result.setUseRsync(getUseRsync());
    return result;
  }
}
