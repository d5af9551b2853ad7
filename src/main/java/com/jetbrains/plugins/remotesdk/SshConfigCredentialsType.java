package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.PresentableId;
import com.intellij.remote.RemoteCredentialException;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.SshConfigCredentialsHolder;
import com.intellij.remote.ext.CredentialsEditor;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.remote.ext.PathsBrowserDialogProvider;
import com.intellij.remote.ext.RemoteCredentialsHandler;
import com.intellij.remote.ext.SshConfigCredentialsHandler;
import com.intellij.remote.ui.BundleAccessor;
import com.intellij.remote.ui.CredentialsEditorProvider;
import com.intellij.remote.ui.RemoteSdkEditorForm;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.ssh.ui.unified.SshUiData;
import com.jetbrains.plugins.remotesdk.ui.SshBrowseActionListenerUtil;

import java.util.function.Supplier;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SshConfigCredentialsType extends CredentialsType<SshConfigCredentialsHolder>
  implements CredentialsEditorProvider, PathsBrowserDialogProvider {
  /**
   * One key shared by every holder of this type; getCredentialsKey hands it out, so storing and
   * reading holders always agree on identity.
   */
  private static final Key<SshConfigCredentialsHolder> SSH_CONFIG_BASED_CREDENTIALS = Key.create("SSH_CONFIG_BASED_CREDENTIALS");

  public static SshConfigCredentialsType getInstance() {
    // Looks up the registered extension rather than building a new object, and throws if this type
    // is not registered; the constructor is protected for the same reason.
    return EP_NAME.findExtensionOrFail(SshConfigCredentialsType.class);
  }

  protected SshConfigCredentialsType() {
    super(RemoteSdkBundle.message("ssh.configuration.credential.type.name"), "sshConfig://");
  }

  /**
   * Fails in two distinct ways, both as RemoteCredentialException: the holder has no SSH id, or no
   * current configuration of the project matches that id. On success the credentials come from the
   * matching configuration's copyToCredentials, so later edits to that configuration show up on
   * the next call.
   */
  public static RemoteCredentials createRemoteCredentials(Project project, SshConfigCredentialsHolder credentials) {
    PresentableId sshId = credentials.getSshId();
    if (sshId == null) throw new RemoteCredentialException(RemoteSdkBundle.message("exception.ssh.configuration.is.not.provided"));
    SshUiData sshUiData = SshConfigManager.getInstance(project).findCurrentData(sshId);
    if (sshUiData == null) {
      throw new RemoteCredentialException(RemoteSdkBundle.message("exception.can.t.get.remote.credentials.for.ssh.configuration.0", sshId));
    }
    return sshUiData.copyToCredentials();
  }

  @Override
  public Key<SshConfigCredentialsHolder> getCredentialsKey() {
    return SSH_CONFIG_BASED_CREDENTIALS;
  }

  @Override
  public RemoteCredentialsHandler getHandler(SshConfigCredentialsHolder credentials) {
    return new SshConfigCredentialsHandler(credentials);
  }

  @Override
  public SshConfigCredentialsHolder createCredentials() {
    return new SshConfigCredentialsHolder();
  }

  @Override
  public boolean isAvailable(CredentialsLanguageContribution languageContribution) {
    // Only contributions that are SshConfigCredentialsLanguageContribution instances enable this
    // type; any other contribution, or null, gives false.
    return languageContribution instanceof SshConfigCredentialsLanguageContribution;
  }

  @Override
  public CredentialsEditor<SshConfigCredentialsHolder> createEditor(@Nullable Project project,
                                                       CredentialsLanguageContribution languageContribution,
                                                       @NotNull RemoteSdkEditorForm parentForm) {
    // The language contribution is ignored; every editor is built from the project and the parent
    // form alone.
    return new SshConfigCredentialsEditor(project, parentForm);
  }

  @Override
  public String getDefaultInterpreterPath(BundleAccessor bundleAccessor) {
    // The default path is read through the caller's bundle accessor, so each caller supplies its
    // own text for the shared key.
    return bundleAccessor.message("remote.interpreter.default.interpreter.path");
  }

  @Override
  public void showPathsBrowserDialog(@Nullable Project project,
                                     @NotNull JTextField textField,
                                     @NlsContexts.DialogTitle @NotNull String dialogTitle,
                                     @NotNull Supplier<? extends RemoteSdkAdditionalData> supplier) {
    SshBrowseActionListenerUtil.showBrowseDialog(project, textField, dialogTitle, false, supplier);
  }

  @Override
  public int getWeight() {
    return 10;
  }
}
