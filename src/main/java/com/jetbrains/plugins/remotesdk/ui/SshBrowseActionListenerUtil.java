/*
 * Opens a remote file browser for a text field and writes the chosen path back into it. The first
 * overload takes the SSH credentials from an SDK's connection, which is either a reference to an
 * SSH configuration or plain SSH credentials, and passes them to the second overload. The second
 * overload builds a deployable from the credentials, shows the dialog, and sets the field's text
 * through the given accessor.
 */
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.Ref;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.SshConfigCredentialsHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.SshConfigCredentialsType;
import com.jetbrains.plugins.remotesdk.SshCredentialsType;
import com.jetbrains.plugins.webDeployment.ui.ServerBrowserDialog;

import java.util.function.Supplier;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class holds only static helpers and is never instantiated.
 */
public final class SshBrowseActionListenerUtil {
  private SshBrowseActionListenerUtil() {
  }

  /**
   * Browses the host of the SDK data's credentials, starting at the field's path; the chosen path goes into the field.
   */
  public static void showBrowseDialog(@Nullable Project project,
                                      @NotNull JTextField field,
                                      @NotNull String title,
                                      boolean foldersOnly,
                                      @NotNull Supplier<? extends RemoteSdkAdditionalData> supplier) {
    // A Ref holds the result because the anonymous cases cannot assign to a local variable. It
    // stays empty when the connection type matches neither case.
    Ref<RemoteCredentials> credentials = new Ref<>();
    supplier.get().switchOnConnectionType(
      new CredentialsCase<SshConfigCredentialsHolder>() {
        @Override
        public CredentialsType<SshConfigCredentialsHolder> getType() {
          return SshConfigCredentialsType.getInstance();
        }

        @Override
        public void process(SshConfigCredentialsHolder holder) {
          // The stored configuration reference is resolved against the project. An empty or
          // unknown reference throws RemoteCredentialException.
          credentials.set(SshConfigCredentialsType.createRemoteCredentials(project, holder));
        }
      },
      new CredentialsCase<RemoteCredentialsHolder>() {
        @Override
        public CredentialsType<RemoteCredentialsHolder> getType() {
          return SshCredentialsType.getInstance();
        }

        @Override
        public void process(RemoteCredentialsHolder holder) {
          // Plain SSH credentials are used as they are.
          credentials.set(holder);
        }
      });
    // When neither case matched, no dialog is shown.
    if (!credentials.isNull()) {
      showBrowseDialog(title, field, foldersOnly, credentials.get(), TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
    }
  }

  public static void showBrowseDialog(@NotNull String title,
                                      @NotNull JTextField field,
                                      boolean foldersOnly,
                                      @NotNull RemoteCredentials credentials,
                                      @NotNull TextComponentAccessor<JTextField> accessor) {
    // The dialog starts at the field's current path.
    ServerBrowserDialog dialog = RemoteSdkUtil.showBrowseRemoteDialog(title, field, foldersOnly, RemoteSdkUtil.createDeployable(credentials));
    // Cancelling, or confirming with no path chosen, leaves the field unchanged.
    if (dialog.isOK() && dialog.getPath() != null) {
      accessor.setText(field, dialog.getPath().path);
    }
  }
}
