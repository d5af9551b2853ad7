/*
 * Holds static helpers for remote SDKs reached over SSH: copying credentials into SFTP deployment
 * servers, testing connections, and finding or creating a remote helpers directory. Connection
 * tests run on a modal task or pooled thread, while the real SSH or SFTP work goes through
 * connection builders made from the credentials. testConnectionAndCreateHelpersPath passes its
 * outcome back through two shared refs, an error and a boolean result, which a worker thread fills
 * and the caller reads after the task ends. Other helpers open remote file browsers, run a remote
 * command and capture its output, and refresh SSH config ids held in SDK data.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.execution.ExecutionExceptionWithAttachments;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.PresentableId;
import com.intellij.remote.RemoteCancelledException;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteFile;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.remote.SshConfigCredentialsHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ui.RemoteSdkUpdatedCallback;
import com.intellij.ssh.ConnectionBuilder;
import com.intellij.ssh.ForceDisconnectListener;
import com.intellij.ssh.RemoteCredentialsUtil;
import com.intellij.ssh.RemoteFileObject;
import com.intellij.ssh.SshException;
import com.intellij.ssh.channels.SftpChannel;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.ssh.process.CapturingSshProcessHandler;
import com.intellij.ssh.process.SshExecProcess;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.EventDispatcher;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.EDT;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.plugins.webDeployment.CustomFileSystemException;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.ServerBrowserDialog;

import java.awt.Component;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JTextField;

import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class RemoteSdkUtil {
  private static final Logger LOG = Logger.getInstance(RemoteSdkUtil.class);
  /**
   * Number of suffixed retries findOrCreateHelpersDir makes after the unsuffixed directory fails
   * to be created, so at most six mkdir calls happen in total.
   */
  private static final int MAX_CREATE_DIR_ATTEMPTS = 5;

  private RemoteSdkUtil() {
  }

  /**
   * Changes the server's file transfer config in place: it forces SFTP, turns off anonymous access
   * and copies host, port, auth type and key file. The user name and the secret picked by
   * getDataPassword are then saved through the credential helper, memory-only when isMemoryOnly
   * says so.
   */
  public static void createFromRemoteCredentials(final @NotNull WebServerConfig server, final @NotNull RemoteCredentials data) {
    FileTransferConfig config = server.getFileTransferConfig();
    config.setAccessType(AccessType.SFTP);
    config.setHost(data.getHost());
    config.setLiteralPort(data.getLiteralPort());
    config.setAnonymous(false);
    config.setAuthType(data.getAuthType());
    config.setPrivateKeyFile(data.getPrivateKeyFile());

    WebDeploymentCredentialHelper.saveCredentials(server, data.getUserName(), getDataPassword(data), isMemoryOnly(data));
  }

  /**
   * Picks the secret that matches the auth type: the password for PASSWORD, the key passphrase for
   * KEY_PAIR, and null for OPEN_SSH, which stores no secret here. The switch covers the three enum
   * cases by name.
   */
  private static @Nullable String getDataPassword(RemoteCredentials data) {
    return switch (data.getAuthType()) {
      case PASSWORD -> data.getPassword();
      case KEY_PAIR -> data.getPassphrase();
      case OPEN_SSH -> null;
    };
  }

  /**
   * A secret is kept in memory only unless the user chose to store it. OPEN_SSH is always
   * memory-only, which fits its null secret.
   */
  private static boolean isMemoryOnly(RemoteCredentials data) {
    return switch (data.getAuthType()) {
      case PASSWORD -> !data.isStorePassword();
      case KEY_PAIR -> !data.isStorePassphrase();
      case OPEN_SSH -> true;
    };
  }

  /**
   * Drops null entries and any server whose transfer access type is not SFTP. The result is a
   * filtered list, and the manager's list is left as it was.
   */
  public static @NotNull @Unmodifiable List<WebServerConfig> getSftpServerList(@Nullable Project project) {
    return ContainerUtil
      .filter(GroupedServersConfigManager.getInstance(project).getFlattenedServers(),
              config -> config != null && config.getFileTransferConfig().getAccessType() == AccessType.SFTP);
  }

  public static @NotNull List<SshConfig> getSshConfigList(@Nullable Project project) {
    return SshConfigManager.getInstance(project).getConfigs();
  }

  /**
   * Checks that the connection defined in the given credentials {@code credentials} can be established
   * and the remote {@code helpers} directory defined in {@code sdkProperties} can be created if it doesn't exist.
   */
  @SuppressWarnings("unused")
  public static boolean testConnectionAndCreateHelpersPath(@Nullable Project project,
                                                           @NotNull RemoteCredentials credentials,
                                                           @NotNull RemoteSdkProperties sdkProperties,
                                                           @NlsContexts.DialogTitle String title)
    throws RemoteCancelledException, FileSystemException {
    return testConnectionAndCreateHelpersPath(project, credentials, sdkProperties, title, null);
  }

  /**
   * Checks the connection defined by the given {@code data} can be established
   * with default timeout ({@link #TEST_CONNECTION_TIMEOUT} seconds).
   *
   * @see #testConnection(Project, RemoteCredentials, long, TimeUnit)
   */
  @SuppressWarnings("unused")
  public static boolean testConnection(@Nullable Project project, @NotNull RemoteCredentials credentials) {
    // Runs on the event dispatch thread behind a cancellable progress task, and otherwise on a
    // pooled thread. In both cases the test uses the TEST_CONNECTION_TIMEOUT default in seconds.
    if (EDT.isCurrentThreadEdt()) {
      return testConnectionFromEDT(project, credentials);
    }
    return testConnectionFromNonEDT(project, credentials);
  }

  private static boolean testConnectionFromEDT(@Nullable Project project, RemoteCredentials credentials) {
    String title = RemoteSdkBundle.message("connecting.to", String.format("%s@%s:%s", credentials.getUserName(),
                                                                          credentials.getHost(), credentials.getPort()));

    return ProgressManager.getInstance().run(new Task.WithResult<Boolean, RuntimeException>(project, title, true) {
      @Override
      protected @NotNull Boolean compute(@NotNull ProgressIndicator indicator) throws RuntimeException {
        boolean result;
        try {
          // Calls the four-argument overload. It turns SshException into false itself, so the
          // catch below only handles other runtime failures.
          result = testConnection(project, credentials, TEST_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        }
        catch (RuntimeException e) {
          LOG.warn(e);
          // Any runtime failure is logged and counted as a failed connection, so callers only ever
          // get true or false.
          result = false; // NB: Do not propagate exceptions
        }

        return result;
      }
    });
  }

  /**
   * Sends the test to a pooled thread and waits on the future for the same number of seconds as
   * the connect timeout itself. If the wait ends first, the result is false even though the worker
   * may still be running.
   */
  private static boolean testConnectionFromNonEDT(@Nullable Project project, RemoteCredentials credentials) {
    Future<Boolean> result =
      ApplicationManager.getApplication().executeOnPooledThread(
        () -> testConnection(project, credentials, TEST_CONNECTION_TIMEOUT, TimeUnit.SECONDS));

    Boolean connected;
    try {
      connected = result.get(TEST_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
    }
    catch (InterruptedException | TimeoutException | ExecutionException e) {
      LOG.warn(e);
      connected = false;
    }

    return connected;
  }

  /**
   * Tries to connect using the given {@code data}, no port forwarding is used, {@code agent} forwarding or {@code auth agent}
   * is not requested.
   * Returns {@code true} if connection was successfully established, and {@code false} otherwise.
   */
  public static boolean testConnection(@Nullable Project project,
                                       @NotNull RemoteCredentials data,
                                       long timeout,
                                       @NotNull TimeUnit timeUnit) {
    // try-with-resources closes the connection right after isConnected is read. Failures other
    // than SshException are not caught here and reach the caller.
    try (var connection = RemoteCredentialsUtil.connectionBuilder(data, project).connect(timeout, timeUnit)) {
      return connection.isConnected();
    }
    catch (SshException e) {
      return false;
    }
  }

  /**
   * Runs checkInterpreterAndCreateHelpersDir under a cancellable modal task and turns its outcome
   * into a boolean or an exception. When updatedCallback is null, only the SFTP connection is
   * tested. Otherwise the interpreter must exist, and a changed helpers path is written back into
   * sdkProperties and reported to the callback.
   */
  public static boolean testConnectionAndCreateHelpersPath(@Nullable Project project,
                                                           @NotNull RemoteCredentials credentials,
                                                           @NotNull RemoteSdkProperties sdkProperties,
                                                           @NlsContexts.DialogTitle String title,
                                                           @Nullable RemoteSdkUpdatedCallback updatedCallback)
    throws FileSystemException, RemoteCancelledException {
    // These refs are shared between the worker thread, the task callbacks and this method. result
    // stays false unless the worker reaches its success step.
    final Ref<Exception> error = new Ref<>();
    final Ref<Boolean> result = new Ref<>(false);

    Task.Modal task = new Task.Modal(project, title, true) {
      @Override
      public void run(@NotNull ProgressIndicator pi) {
        // The semaphore starts lowered and is raised in the worker's finally block, so the task
        // thread waits until the worker finishes, whether it succeeds or fails.
        final Semaphore done = new Semaphore();
        done.down();

        final EventDispatcher<ForceDisconnectListener> forceDisconnectDispatcher = EventDispatcher.create(ForceDisconnectListener.class);
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          try {
            pi.setText(RemoteSdkBundle.message("connecting.to", credentials.getHost()));
            checkInterpreterAndCreateHelpersDir(project, credentials, sdkProperties, error, result, updatedCallback);
          }
          finally {
            done.up();
          }
        });

        try {
          // Waits on the semaphore while checking the indicator for cancellation. This keeps the
          // modal task responsive to Cancel while the blocking SSH work runs on the pooled thread.
          ProgressIndicatorUtils.awaitWithCheckCanceled(done, pi);
        }
        finally {
          forceDisconnectDispatcher.getMulticaster().forceDisconnect();
        }
      }

      @Override
      public void onCancel() {
        // A user cancel is recorded as RemoteCancelledException, which the caller rethrows without
        // wrapping it.
        error.set(new RemoteCancelledException(RemoteSdkBundle.message("dialog.message.connection.was.canceled")));
      }

      @Override
      public void onThrowable(@NotNull Throwable t) {
        // Non-Exception throwables such as errors are wrapped so they fit into the Exception ref.
        error.set(t instanceof Exception ? (Exception)t : new Exception(t));
      }
    };

    // With no current progress indicator, the modal task is started through the progress manager
    // on the UI thread, waiting for it if needed. Inside existing progress, the task body is
    // called directly with the indicator already present.
    if (!ProgressManager.getInstance().hasProgressIndicator()) {
      UIUtil.invokeAndWaitIfNeeded(() -> ProgressManager.getInstance().run(task));
    }
    else {
      task.run(ProgressManager.getInstance().getProgressIndicator());
    }

    // Cancellation and FileSystemException keep their type. Any other recorded exception is
    // wrapped in a new FileSystemException that keeps it as the cause.
    if (!error.isNull()) {
      Exception exception = error.get();
      if (exception instanceof RemoteCancelledException rce) {
        throw rce;
      }
      if (exception instanceof FileSystemException fse) {
        throw fse;
      }
      throw new FileSystemException("Exception:", exception);
    }

    return result.get();
  }

  /**
   * Tries to establish a new SFTP connection with the remote host configured in {@code credentials},
   * then check if {@code helpersPath} is configured, if so perform existence check on it, otherwise
   * find or create the remote directory with {@code defaultHelpersName} as a base name and return the path.
   * Finally, close the connection.
   */
  @SuppressWarnings("unused")
  @RequiresBackgroundThread
  public static @NotNull String testConnectionAndEnsureHelpersPath(@Nullable Project project,
                                                                   @NotNull RemoteCredentials credentials,
                                                                   @Nullable String helpersPath,
                                                                   @NotNull String defaultHelpersName) throws Exception {
    // Fails right away on the event dispatch thread, because the SFTP connect and the directory
    // checks below block.
    ThreadingAssertions.assertBackgroundThread();

    ConnectionBuilder builder = RemoteCredentialsUtil
      .connectionBuilder(credentials, project)
      .withConnectionTimeout(60L);

    // The channel is opened with a 60 timeout and closed by try-with-resources after the directory
    // is found or created. An IOException for a missing configured path goes to the caller.
    try (var channel = builder.openSftpChannel(60)) {
      return findOrCreateHelpersDir(channel, helpersPath, defaultHelpersName);
    }
  }

  // result - success
  // exception - failed
  private static void checkInterpreterAndCreateHelpersDir(@Nullable Project project,
                                                          RemoteCredentials credentials,
                                                          RemoteSdkProperties sdkProperties,
                                                          Ref<Exception> error,
                                                          Ref<Boolean> result,
                                                          @Nullable RemoteSdkUpdatedCallback updateCallback) {
    // Every failure while connecting, opening the channel or doing the checks is stored as
    // CustomFileSystemException with the original message. Nothing is thrown to the pooled thread.
    try {
      ConnectionBuilder builder = RemoteCredentialsUtil
        .connectionBuilder(credentials, project)
        .withConnectionTimeout(0L);

      // withConnectionTimeout(0L) applies only to this builder. The channel itself uses a 60 open
      // timeout, and closing it ends the SFTP session once the checks are done.
      try (SftpChannel channel = builder.openSftpChannel(60)) {
        checkInterpreterAndCreateHelpersDir(sdkProperties, error, result, updateCallback, channel);
      }
    }
    catch (Exception e) {
      error.set(new CustomFileSystemException(e.getMessage(), e));
    }
  }

  // result - success
  // exception - failed
  private static void checkInterpreterAndCreateHelpersDir(RemoteSdkProperties sdkProperties,
                                                          Ref<Exception> error,
                                                          Ref<Boolean> result,
                                                          @Nullable RemoteSdkUpdatedCallback updateCallback,
                                                          SftpChannel sftpChannel) throws SshException {
    try {
      String interpreterPath = sdkProperties.getInterpreterPath();
      String pathForHelpers = sdkProperties.getHelpersPath();
      // Without a callback, nothing on the remote side is checked, and reaching result.set(true)
      // only shows that the SFTP channel opened.
      if (updateCallback != null) {
        RemoteFileObject fileObject = sftpChannel.file(interpreterPath);
        // A missing path or a directory at the interpreter path both count as a missing
        // interpreter. The error is recorded and the method returns before result is set.
        if (!fileObject.exists() || fileObject.isDir()) {
          error.set(new CustomFileSystemException("Interpreter '" + interpreterPath + "' doesn't exist on remote server"));
          return;
        }

        String defaultHelpersName = sdkProperties.getDefaultHelpersName();
        String path = findOrCreateHelpersDir(sftpChannel, pathForHelpers, defaultHelpersName);
        // A null or empty configured helpers path always differs from the path found or created,
        // so in that case the properties are updated and the callback fires. An existing
        // configured path comes back unchanged, so no callback is made.
        if (!path.equals(sdkProperties.getHelpersPath())) {
          sdkProperties.setHelpersPath(path);
          updateCallback.updated(sdkProperties);
        }
      }

      result.set(true);
    }
    catch (IOException e) {
      // I/O failures, including a missing configured helpers directory or a failed mkdir, are
      // stored as the error instead of being thrown, and result keeps its false value.
      error.set(e);
    }
  }

  private static String findOrCreateHelpersDir(SftpChannel sftpChannel,
                                               @Nullable String pathForHelpers,
                                               String defaultHelpersName) throws IOException {
    // A configured path is never created. It must already exist as a directory, or IOException is
    // thrown.
    if (!StringUtil.isEmpty(pathForHelpers)) {
      RemoteFileObject fileObject = sftpChannel.file(pathForHelpers);

      if (fileObject.exists() && fileObject.isDir()) {
        return pathForHelpers;
      }
      else {
        throw new IOException("Directory '" + pathForHelpers + "' doesn't exist on remote server");
      }
    }

    // no helpers path configured: find or create a directory under the remote home
    String initialPath = RemoteFile.createRemoteFile(sftpChannel.getHome(), defaultHelpersName).getPath();
    String path = initialPath;

    // i counts failed mkdir attempts. After the k-th failure the candidate becomes the initial
    // path plus "_k", so with base "/home/u/h" the candidates are "/home/u/h", "/home/u/h_1" up to
    // "/home/u/h_5". On the sixth failure, i becomes 6 and the SshException is rethrown.
    int i = 0;
    while (true) {
      // Checked before each attempt so a cancelled progress indicator stops the loop with a
      // cancellation exception.
      ProgressManager.checkCanceled();
      RemoteFileObject fileObject = sftpChannel.file(path);
      // An existing directory at any candidate is reused as is, so a later call finds the same
      // "_k" directory and does not create a new one.
      if (fileObject.exists() && fileObject.isDir()) {
        return path;
      }
      try {
        fileObject.mkdir();
      }
      catch (SshException e) {
        i++;
        path = initialPath + "_" + i;
        if (i <= MAX_CREATE_DIR_ATTEMPTS) {
          continue;
        }
        throw e;
      }
      return path;
    }
  }

  /**
   * Wraps the credentials in a deployable with a fixed display name. This is used for validation,
   * connection titles and the remote browse dialogs.
   */
  public static CredentialsDeployable createDeployable(RemoteCredentials data) {
    CredentialsDeployable config = new CredentialsDeployable(data);
    config.setName(RemoteSdkBundle.message("config.name.remote.host"));
    return config;
  }

  /**
   * Shows a dialog with the outcome and returns true only when no error text was produced. Fast
   * validation problems skip the network test completely. The connection and helpers-path test
   * runs with a null project and no callback, so only the SFTP connection is checked.
   */
  public static boolean testConnection(@NotNull Component component,
                                       @NotNull RemoteCredentials credentials,
                                       @NotNull RemoteSdkProperties sdkProperties,
                                       boolean reportOnSuccess) {
    CredentialsDeployable deployable = createDeployable(credentials);
    String title = WDBundle.message("test.connection", deployable.getAccessType().getTitle());
    String error;

    String validationInfo = deployable.validateFast();
    if (validationInfo != null) {
      error = validationInfo;
    }
    else {
      try {
        boolean result = testConnectionAndCreateHelpersPath(null, credentials, sdkProperties, title);
        error = result ? null : RemoteSdkBundle.message("error.text.connection.failed");
      }
      catch (FileSystemException e) {
        // The file system failure message is turned into readable text and capitalized for the
        // dialog.
        error = StringUtil.capitalize(PublishUtils.getMessage(e, false));
      }
      catch (RemoteCancelledException e) {
        error = RemoteSdkBundle.message("error.text.connection.was.cancelled");
      }
    }

    if (error == null) {
      if (reportOnSuccess) {
        Messages.showInfoMessage(component, WDBundle.message("connection.to.successful", credentials.getHost()), title);
      }

      return true;
    }
    else {
      // Both dialogs are shown right away, unlike the other overload, which posts them with
      // invokeLaterIfNeeded.
      Messages.showErrorDialog(component, WDBundle.message("connection.to.failed", credentials.getHost(), error), title);
      return false;
    }
  }

  public static boolean testConnection(final @NotNull Component component, @Nullable RemoteCredentials credentials, boolean reportOnSuccess) {
    // Null credentials give false without any dialog.
    if (credentials == null) return false;

    CredentialsDeployable config = createDeployable(credentials);
    String title = WDBundle.message("test.connection", config.getAccessType().getTitle());
    String error = null;
    String validationInfo = config.validateFast();
    if (validationInfo != null) {
      error = validationInfo;
    }
    else {
      boolean result = testConnection(null, credentials);
      if (!result) {
        // An empty string marks a failed connection that has no detail text. It is still non-null,
        // so the failure dialog below is shown.
        error = "";
      }
    }

    if (error == null) {
      if (reportOnSuccess) {
        // Dialogs are posted through invokeLaterIfNeeded, so from a background thread this method
        // may return before the user sees the message.
        UIUtil.invokeLaterIfNeeded(() -> Messages
                 .showInfoMessage(component, WDBundle.message("connection.to.successful", credentials.getHost()), title));
      }
      return true;
    }

    final String finalError = error;
    UIUtil.invokeLaterIfNeeded(() -> Messages
      .showErrorDialog(component, WDBundle.message("connection.to.failed", credentials.getHost(), finalError), title));
    return false;
  }

  public static ServerBrowserDialog showBrowseRemoteDialog(@NlsContexts.DialogTitle @NotNull String title,
                                                           @NotNull JTextField field,
                                                           boolean foldersOnly,
                                                           @NotNull Deployable deployable) {
    // The dialog opens at the path currently typed in the field.
    WebServerConfig.RemotePath initialPath = new WebServerConfig.RemotePath(field.getText());
    @Nullable Project project = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(field));

    // Uses the project found in the field's data context when there is one. Otherwise the dialog
    // is parented to the field itself.
    ServerBrowserDialog d = project != null
      ? new ServerBrowserDialog(project, deployable, title, foldersOnly, FileTransferConfig.Origin.Default, initialPath) :
        new ServerBrowserDialog(field, deployable, title, foldersOnly, FileTransferConfig.Origin.Default, initialPath);
    d.show();
    // The dialog is returned after it closes, so the caller reads its OK state and the chosen
    // path.
    return d;
  }

  /**
   * Returns an adapter that reads and writes sdkProperties at each call and keeps no snapshot, so
   * later changes to the properties show up in the transfer config.
   */
  public static @NotNull RemoteTransfer.HelpersTransferConfig createHelpersTransferConfig(final @NotNull RemoteCredentials credentials,
                                                                                          final @NotNull RemoteSdkProperties sdkProperties) {
    return new RemoteTransfer.HelpersTransferConfig() {
      @Override
      public @NotNull String getHelpersPath() {
        return sdkProperties.getHelpersPath();
      }

      @Override
      public void createFileTransferConfig(final @NotNull CredentialsDeployable deployable) {
        // Refills the given deployable with these credentials instead of building a new config.
        deployable.resetCredentials(credentials);
      }

      @Override
      public boolean isHelpersVersionChecked() {
        return sdkProperties.isHelpersVersionChecked();
      }

      @Override
      public void setHelpersVersionChecked(final boolean checked) {
        sdkProperties.setHelpersVersionChecked(checked);
      }
    };
  }

  public static @NotNull ProcessOutput getProcessOutput(@Nullable Project project,
                                                        @NotNull RemoteCredentials credentials,
                                                        @NonNls GeneralCommandLine command) throws RemoteSdkException {
    // A quick connection check runs first, so connection failures are reported before a process is
    // started.
    ConnectionBuilder connectionBuilder = RemoteCredentialsUtil.connectionBuilder(credentials, project);
    RemoteSdkSessionUtil.checkConnectionInBackground(connectionBuilder);

    // The remote command runs without changing directory and without a pseudo-terminal, so its
    // stdout and stderr stay separate.
    SshExecProcess process = RemoteCredentialsUtil
      .processBuilder(connectionBuilder, command)
      .withChangeDir(false)
      .withAllocatePty(false)
      .start();

    // runProcess waits for the remote process to end and returns its exit code together with the
    // captured output.
    return new CapturingSshProcessHandler(process, null, command.getCommandLineString()).runProcess();
  }

  public static @Nullable String chooseRemoteFile(@NotNull Project project,
                                                  @NotNull RemoteCredentials credentials,
                                                  boolean foldersOnly) {
    CredentialsDeployable deployable = createDeployable(credentials);

    String title = RemoteSdkBundle.message("dialog.title.choose.remote.path");
    ServerBrowserDialog d = new ServerBrowserDialog(project, deployable, title, foldersOnly, FileTransferConfig.Origin.Default, null);
    d.show();

    // Returns null when the dialog is cancelled or no path was chosen.
    if (d.isOK()) {
      WebServerConfig.RemotePath path = d.getPath();
      return path != null ? path.path : null;
    }

    return null;
  }

  public static void updateSshConfigData(@Nullable SdkAdditionalData additionalData, @NotNull SshConfigManager manager) {
    // Only acts on remote SDK data whose connection type is SSH config credentials. Other data and
    // types are left alone.
    if (additionalData instanceof RemoteSdkAdditionalData sdkData) {
      sdkData.switchOnConnectionType(new CredentialsCase<SshConfigCredentialsHolder>() {
        @Override
        public CredentialsType<SshConfigCredentialsHolder> getType() {
          return SshConfigCredentialsType.getInstance();
        }

        @Override
        public void process(SshConfigCredentialsHolder credentials) {
          PresentableId presentableId = credentials.getSshId();
          // The stored id is replaced with a fresh presentable id from the matching current
          // config. If no config is found, the existing id is set back unchanged, so stale ids are
          // kept.
          if (presentableId != null && presentableId.hasId()) {
            SshUiData uiData = manager.findCurrentDataById(presentableId.getId());
            credentials.setSshId(uiData == null ? presentableId : uiData.getConfig().createPresentableId());
          }
        }
      });
    }
  }

  public static void fullyLoadCredentials(final @NotNull SdkAdditionalData data, final @Nullable Project project) {
    if (data instanceof RemoteSdkAdditionalData sdkData) {
      sdkData.switchOnConnectionType(new CredentialsCase<SshConfigCredentialsHolder>() {
        @Override
        public CredentialsType<SshConfigCredentialsHolder> getType() {
          return SshConfigCredentialsType.getInstance();
        }

        @Override
        public void process(SshConfigCredentialsHolder credentials) {
          PresentableId sshId = credentials.getSshId();
          // Only a name-only id, with a name and no id, is resolved, through the manager's initial
          // name-to-id mapping. Ids that already hold an id, and names with no match, are left
          // unchanged.
          if (sshId != null && sshId.getId() == null && sshId.getName() != null) {
            SshConfig config =
              SshConfigManager.getInstance(project).getConfigFromInitialMappingNameToId(credentials.getSshId().getName());
            if (config != null) {
              credentials.setSshId(config.createPresentableId());
            }
          }
        }
      });
    }
  }

  public static boolean isSshCredentialType(@Nullable CredentialsType<?> type) {
    // Matches by identity against the singleton instances of the three SSH-based credential types.
    return type == SshCredentialsType.getInstance() ||
           type == SshConfigCredentialsType.getInstance() ||
           type == WebDeploymentCredentialsType.getInstance();
  }

  public static boolean isSshOrVagrantCredentialType(@Nullable CredentialsType<?> type) {
    // Adds the Vagrant type to the SSH types checked above.
    return type == VagrantCredentialsType.getInstance() || isSshCredentialType(type);
  }

  public static void showErrorDialog(@Nullable Project project,
                                     @NotNull Throwable err,
                                     @NotNull @NlsContexts.DialogTitle String title) {
    // Uses the localized message first, then the plain message, then an empty string, so the
    // dialog never gets null text.
    String message = Optional
      .ofNullable(err.getLocalizedMessage())
      .or(() -> Optional.ofNullable(err.getMessage()))
      .orElse("");

    if (err instanceof ExecutionExceptionWithAttachments withAttachments) {
      // Puts stderr first, then a blank line, then stdout. Trimming makes output that is only
      // whitespace count as empty, which falls back to the plain error dialog.
      @NlsSafe String moreInfo = withAttachments.getStderr() + "\n\n" +
                                 withAttachments.getStdout();
      moreInfo = moreInfo.trim();
      if (!moreInfo.isEmpty()) {
        //noinspection DialogTitleCapitalization
        Messages.showDialog(project, message, title, moreInfo, new String[]{Messages.getOkButton()}, 0, 0, Messages.getErrorIcon());
        return;
      }
    }

    //noinspection DialogTitleCapitalization
    Messages.showErrorDialog(message, title);
  }

  public static final long TEST_CONNECTION_POLL_TIMEOUT = 100L;
  /**
   * Default timeout, in seconds, for the connection tests that take no explicit timeout: it is
   * both the connect limit and the future wait limit.
   */
  public static final long TEST_CONNECTION_TIMEOUT = 10L;
}
