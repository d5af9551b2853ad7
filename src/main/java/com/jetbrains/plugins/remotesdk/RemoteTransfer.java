package com.jetbrains.plugins.remotesdk;

import com.intellij.diagnostic.PerformanceWatcher;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Progressive;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.ssh.interaction.ConnectionOwner;
import com.intellij.ssh.interaction.ConnectionOwnerFactory;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.plugins.webDeployment.DeploymentMode;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.FileTransferUtil;
import com.jetbrains.plugins.webDeployment.IgnoreOverwritingStrategy;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.actions.PublishActionUtil;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;

import java.awt.Component;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RemoteTransfer {

  private static final Logger LOG = Logger.getInstance(RemoteTransfer.class);

  private static final String VERSION_FILE = "build.txt";

  public static final String UPLOAD_HELPERS_ID_PREFIX = "UploadHelpers";

  private final @Nullable Project myProject;
  private final @NotNull ConnectionOwner myConnectionOwner;
  private final @NotNull HelpersTransferConfig myHelpersTransferConfig;
  private boolean myTransferTaskModal = true;

  protected RemoteTransfer(final @Nullable Project project,
                           final @Nullable Component ownerComponent,
                           final @NotNull HelpersTransferConfig helpersTransferConfig) {
    myProject = project;
    myConnectionOwner = ConnectionOwnerFactory.createConnectionOwnerWithDialogMessages(project, ownerComponent);
    myHelpersTransferConfig = helpersTransferConfig;
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  public @NotNull HelpersTransferConfig getHelpersTransferConfig() {
    return myHelpersTransferConfig;
  }

  protected void uploadHelpers(final boolean uploadOnSnapshot,
                               final @NotNull Collection<String> helpersPaths,
                               final @NotNull String remoteHelperPath,
                               final @NotNull @NlsContexts.DialogTitle String title) {

    // Skips the upload only when the helpers version was already checked in this session and no
    // snapshot re-upload was requested. A first run, or uploadOnSnapshot set to true, always
    // queues a task.
    if (!(myHelpersTransferConfig.isHelpersVersionChecked() && !uploadOnSnapshot)) {
      LOG.info("Uploading helpers to " + remoteHelperPath);
      // The task cannot be cancelled, and it is modal or backgroundable depending on
      // isTransferTaskModal() at the moment the task is created.
      createTask(myProject, title, false, indicator -> doCopyHelpers(indicator, title, uploadOnSnapshot, helpersPaths, remoteHelperPath))
        .queue();
    }
  }

  protected @NotNull Task createTask(final @Nullable Project projectForTask, final @NotNull @NlsContexts.DialogTitle String title,
                                     final boolean canBeCancelled,
                                     final @NotNull Progressive progressive) {
    return new Task.Backgroundable(projectForTask, title, canBeCancelled) {
      @Override
      public void run(final @NotNull ProgressIndicator indicator) {
        progressive.run(indicator);
      }
    }.toModalIfNeeded(isTransferTaskModal());
  }

  protected void doCopyHelpers(final ProgressIndicator indicator,
                            final String title,
                            final boolean uploadOnSnapshot,
                            final Collection<String> helpersPaths,
                            final String remoteHelperPath) {
    final CredentialsDeployable deployable = new CredentialsDeployable(new RemoteCredentialsHolder());
    // The id is built from the deployable's string form, which keeps it apart from other
    // deployables while it carries the same prefix.
    deployable.setId(UPLOAD_HELPERS_ID_PREFIX + deployable);
    myHelpersTransferConfig.createFileTransferConfig(deployable);
    final PerformanceWatcher.Snapshot installationSnapshot = PerformanceWatcher.takeSnapshot();
    RemoteConnection connection = null;

    try {
      indicator.setFraction(0.0);

      connection = openConnection(title, deployable, indicator);

      final RemoteSdkExecutionContext context = getRemoteSdkExecutionContext(indicator, connection, deployable);
      // Forcing the overwrite answer to true skips the timestamp check in promptForOverwrite, so
      // every scanned file is treated as needing an overwrite.
      context.setPromptForOverwrite(true);

      // The remote version file decides whether anything is copied. When versions match, no files
      // are transferred, but the success line is still logged below.
      if (helpersUpdateNeeded(indicator, connection, getHelpersTransferConfig().getHelpersPath(), uploadOnSnapshot)) {
        // Every local helpers path is mapped to the same remote directory, and nothing is
        // excluded, so the entire helper set is scanned.
        context.getConfig().setPathMappings(deployable.getId(), createMapping(helpersPaths, remoteHelperPath));
        context.getConfig().setExcludedPaths(deployable.getId(), new ArrayList<>());

        try {
          final TransferTask.ListBased.ResultWithErrors scanResult =
            PublishActionUtil.scanFiles(context, ContainerUtil.map(helpersPaths, LocalFileSystem.getInstance()::findFileByPath));
          final ArrayList<TransferOperation> operations = new ArrayList<>(scanResult.operations);
          // The version file is written last, after every scanned operation. If an earlier
          // operation throws, the new version never reaches the server, and the next check sees a
          // mismatch and uploads again.
          operations.add(writeHelpersVersion(connection, getHelpersTransferConfig().getHelpersPath()));
          executeOperationsBatch(indicator, context, operations);
        }
        catch (ProcessCanceledException e) {
          throw e;
        }
        catch (Exception e) {
          // An error dialog must be shown on the UI thread, while this method runs inside a
          // background or modal task.
          UIUtil.invokeLaterIfNeeded(() -> {
            LOG.warn("Can't copy helpers", e);
            Messages.showErrorDialog(e.getMessage(), RemoteSdkBundle.message("dialog.title.error.copying.helpers"));
          });
        }
      }
      LOG.info("Helpers upload successfully completed");
    }
    catch (FileSystemException e) {
      LOG.warn(e);
      PublishUtils.showLoginDialogAfterAuthFail(e, deployable);
    }
    finally {
      // The connection is released on every path, including cancellation. It stays null if
      // openConnection threw.
      if (connection != null) connection.release();
    }
    // Runs after success, after a FileSystemException and after a copy error caught inside, so the
    // check is done at most once per config until it is reset. A ProcessCanceledException or
    // another unchecked exception skips this line, which leaves the flag false.
    myHelpersTransferConfig.setHelpersVersionChecked(true);
    installationSnapshot.logResponsivenessSinceCreation("Helpers uploaded");
  }

  protected final RemoteConnection openConnection(final @NotNull @NlsContexts.DialogTitle String title,
                                                  final @NotNull Deployable webServerConfig,
                                                  final @Nullable ProgressIndicator indicator)
    throws FileSystemException {
    return RemoteConnectionManager.getInstance().openConnection(myConnectionOwner, title, webServerConfig, FileTransferConfig.Origin.Default,
                                                                null, indicator);
  }

  protected RemoteSdkExecutionContext getRemoteSdkExecutionContext(final @NotNull ProgressIndicator indicator,
                                                                   final @NotNull RemoteConnection connection,
                                                                   final @NotNull Deployable deployable) {
    return new RemoteSdkExecutionContext(myProject, indicator, deployable, connection);
  }

  /**
   * Returns true when the remote version is empty, differs from the local build, or is a local
   * ".SNAPSHOT" build with updateOnSnapshot set. Any IOException while reading the file, including
   * a missing file, also counts as needing an update.
   */
  private static boolean helpersUpdateNeeded(final ProgressIndicator indicator,
                                             final RemoteConnection connection,
                                             final String helpersPath,
                                             final boolean updateOnSnapshot) throws FileSystemException {
    final FileObject remoteFile = getVersionFileObject(connection, helpersPath);
    try {
      final String remoteVer = new String(FileTransferUtil.getContent(remoteFile, indicator), StandardCharsets.UTF_8);
      final String localVer = getLocalVersion();
      LOG.info("Remote helpers version is " + remoteVer + ", local helpers version is " + localVer);
      // For example, a remote "X" and a local "X.SNAPSHOT" differ and trigger an update. Equal
      // "X.SNAPSHOT" values update only when updateOnSnapshot is true.
      return remoteVer.isEmpty() || !localVer.equals(remoteVer) || (localVer.endsWith(".SNAPSHOT") && updateOnSnapshot);
    }
    catch (IOException e) {
      LOG.info("Failed to retrieve helpers version file", e);
      return true;
    }
  }

  /**
   * The IDE build string serves as the helpers version, so every new IDE build re-uploads the
   * helpers.
   */
  private static String getLocalVersion() {
    return ApplicationInfo.getInstance().getBuild().asString();
  }

  /**
   * The target is resolved now, when the operation is built, while the file is written only when
   * execute() runs.
   */
  private static TransferOperation writeHelpersVersion(final RemoteConnection connection, final String helpersPath)
    throws FileSystemException {

    final FileObject target = getVersionFileObject(connection, helpersPath);
    return new TransferOperation() {

      @Override
      public @NlsContexts.ProgressText String getProgressText(ExecutionContext context) {
        return RemoteSdkBundle.message("progress.text.writing.version.file");
      }

      @Override
      public @NlsContexts.ProgressDetails String getDetailedText(ExecutionContext context) {
        return RemoteSdkBundle.message("writing.to.0", target.getName());
      }

      @Override
      public void execute(ExecutionContext context) throws FileSystemException {
        // The file is created if it is missing. Writing through the content stream replaces any
        // previous version text with no trailing newline, which keeps it equal to
        // getLocalVersion() when compared.
        if (!target.exists()) target.createFile();
        try (PrintWriter pw = new PrintWriter(target.getContent().getOutputStream(), false, StandardCharsets.UTF_8)) {
          pw.print(getLocalVersion());
        }
      }

      @Override
      public @NotNull @NlsContexts.DialogMessage String getErrorMessage(ExecutionContext context,
                                                                        @NotNull @NlsContexts.DialogMessage String reason) {
        return RemoteSdkBundle.message("can.t.write.helpers.version");
      }

      @Override
      public void onLocalMove(FileObject sourceFrom, FileObject sourceTo) {
      }
    };
  }

  private static FileObject getVersionFileObject(final RemoteConnection connection, final String helpersPath)
    throws FileSystemException {
    return connection.resolveRoot().resolveFile(helpersPath).resolveFile(VERSION_FILE);
  }

  private static List<DeploymentPathMapping> createMapping(final Collection<String> paths, final String remotePath) {
    return ContainerUtil.map(paths, path -> {
      final DeploymentPathMapping mapping = new DeploymentPathMapping();
      mapping.setLocalPath(path);
      mapping.setDeployPath(remotePath);
      return mapping;
    });
  }

  /**
   * Operations run strictly in list order, and the fraction reaches 1.0 after the last one. For
   * example, with 4 operations the fraction goes 0.25, 0.5, 0.75, 1.0. Cancellation is checked
   * before each operation, never during one. An empty list leaves the fraction unchanged and
   * avoids division by zero.
   */
  protected static void executeOperationsBatch(final @NotNull ProgressIndicator indicator,
                                               final @NotNull RemoteSdkExecutionContext context,
                                               final @NotNull List<? extends TransferOperation> operations)
    throws FileSystemException {
    int complete = 0;

    for (TransferOperation operation : operations) {
      // This uses the context's indicator for cancellation and text, and the indicator argument
      // for the fraction. In doCopyHelpers both are the same object.
      context.getProgressIndicator().checkCanceled();
      context.getProgressIndicator().setText(operation.getProgressText(context));
      operation.execute(context);
      indicator.setFraction((double)++complete / operations.size());
    }
  }

  /**
   * Subclasses may add patterns here. They are joined with the default excludes using ';' when
   * each execution context is built.
   */
  protected String @NotNull [] getAdditionalExcludePatterns() {
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  public boolean isTransferTaskModal() {
    return myTransferTaskModal;
  }

  public void setTransferTaskModal(boolean transferTaskModal) {
    myTransferTaskModal = transferTaskModal;
  }

  public interface HelpersTransferConfig {
    @NotNull String getHelpersPath();

    void createFileTransferConfig(@NotNull CredentialsDeployable deployable);

    boolean isHelpersVersionChecked();

    void setHelpersVersionChecked(boolean helpersVersionChecked);
  }

  /**
   * A minimal context for helper uploads. Counters, console output, selection and root tracking
   * are ignored, failure counting is unsupported, and set-permission errors are tolerated.
   */
  protected final class RemoteSdkExecutionContext implements ExecutionContext {
    private final @Nullable Project myProject;
    private final ProgressIndicator myProgressIndicator;
    private final PublishConfig myPublishConfig;
    private final Deployable myWebServerConfig;
    private final RemoteConnection myConnection;
    /**
     * A null value means no override was set, so promptForOverwrite falls back to comparing the
     * local and remote files through isUpToDate.
     */
    private Boolean myPromptForOverwrite = null;
    private boolean myServerSideModification = true;

    private RemoteSdkExecutionContext(final @Nullable Project project,
                                      final ProgressIndicator progressIndicator,
                                      final Deployable webServerConfig,
                                      final RemoteConnection connection) {
      myProject = project;
      myProgressIndicator = progressIndicator;
      myWebServerConfig = webServerConfig;
      myConnection = connection;
      myPublishConfig = new PublishConfig(project);
      // The default remote overwrite check is timestamp based. doCopyHelpers overrides it through
      // setPromptForOverwrite.
      myPublishConfig.setPromptOnRemoteOverwrite(PublishConfig.PromptOnRemoteOverwrite.CHECK_TIMESTAMP);
      // This calls the enclosing RemoteTransfer's getAdditionalExcludePatterns, which is why this
      // class is an inner class and not static.
      myPublishConfig.setExcludeMask(StringUtil.join(ArrayUtil.mergeArrays(PublishConfig.DEFAULT_EXCLUDES,
                                                                           getAdditionalExcludePatterns()), ";"));
    }

    @Override
    public PublishConfig getConfig() {
      return myPublishConfig;
    }

    @Override
    public void incCounter(final String counterTitle) {
    }

    @Override
    public void incBytesTransmitted(final long len) {
    }

    @Override
    public void console(final String eventName, final ConsoleViewContentType contentType) {
    }

    @Override
    public boolean isMultipleOperations() {
      return true;
    }

    @Override
    public void setPromptForOverwrite(final boolean promptForOverwrite) {
      myPromptForOverwrite = promptForOverwrite;
    }

    @Override
    public boolean promptForOverwrite(final @Nullable FileObject localFileObject,
                                      final @NotNull FileObject remoteFileObject) throws IOException {
      return myPromptForOverwrite != null ? myPromptForOverwrite :
             !TransferOperation.isUpToDate(localFileObject, remoteFileObject, getServer());
    }

    @Override
    public ProgressIndicator getProgressIndicator() {
      return myProgressIndicator;
    }

    @Override
    public void addAffectedRoot(final FileName localRoot, final boolean opLocal) {
    }

    @Override
    public boolean isServerSideModification() {
      return myServerSideModification;
    }

    @Override
    public void setServerSideModification(final boolean serverSideModification) {
      myServerSideModification = serverSideModification;
    }

    @Override
    public Deployable getServer() {
      return myWebServerConfig;
    }

    @Override
    public FileObject findRemoteFile(final WebServerConfig.@NotNull RemotePath path, final boolean refreshUpRecursively) throws FileSystemException {
      final FileObject result = PublishUtils.findFile(myConnection, path, myWebServerConfig);
      // A recursive refresh also refreshes parent directories. Otherwise only the file itself is
      // re-read from the server.
      if (refreshUpRecursively) {
        DeploymentPathUtils.refreshRemoteFile(result, this);
      }
      else {
        result.refresh();
      }
      return result;
    }

    @Override
    public @NotNull FileName findRemoteFileName(final WebServerConfig.@NotNull RemotePath configRemotePath) throws FileSystemException {
      return PublishUtils.findRemoteFileName(myConnection, configRemotePath, myWebServerConfig);
    }

    @Override
    public FileObject resolveFileName(final @NotNull FileName remoteFileName, final boolean refreshUpRecursively) throws FileSystemException {
      final FileObject result = myConnection.resolveFile(remoteFileName);
      // resolveFile may return null here, and null is passed straight to the caller with no
      // refresh.
      if (result != null) {
        if (refreshUpRecursively) {
          DeploymentPathUtils.refreshRemoteFile(result, this);
        }
        else {
          result.refresh();
        }
      }
      return result;
    }

    @Override
    public boolean isTolerateSetPermissionsErrors() {
      return true;
    }

    @Override
    public @Nullable Project getProject() {
      return myProject;
    }

    @Override
    public boolean isCancellable() {
      return false;
    }

    @Override
    public void scheduleForSelection(final WebServerConfig.RemotePath file, final Object requestor) {
    }

    @Override
    public void setCurrentFileFraction(double fraction) {
    }

    @Override
    public void setIgnoreOverwritingStrategy(@NotNull IgnoreOverwritingStrategy strategy) {
    }

    @Override
    public void increaseFailureCount() {
      // Throws, so any operation that reports a failure through this context stops the batch. The
      // exception is not recorded.
      throw new UnsupportedOperationException("increaseFailureCount is not supported");
    }

    @Override
    public DeploymentMode getDeploymentMode() {
      return DeploymentMode.CUSTOM;
    }

    @Override
    public DeploymentRevisionTracker getRevisionTracker() {
      return DeploymentRevisionTracker.DEAF;
    }
  }
}
