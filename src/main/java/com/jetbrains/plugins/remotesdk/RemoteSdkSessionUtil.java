/*
 * Tests whether an SSH connection can be opened: the attempt runs on a pooled thread while the
 * caller blocks on its result, and any failure comes back as a RemoteSdkException.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ssh.ConnectionBuilder;
import com.intellij.remote.RemoteSdkException;
import com.intellij.ssh.SshConnection;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public final class RemoteSdkSessionUtil {
  private RemoteSdkSessionUtil() {
  }

  /**
   * Connects on a pooled thread with the test-connection timeout and disconnects; a failure throws with its reason.
   */
  public static void checkConnectionInBackground(@NotNull ConnectionBuilder builder) throws RemoteSdkException {
    try {
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        // The connection is closed as soon as it opens; returning a value makes the lambda a
        // Callable, which may throw connect's checked exceptions.
        try (SshConnection ignored = builder.connect(RemoteSdkUtil.TEST_CONNECTION_TIMEOUT, TimeUnit.SECONDS)) {
          return true;
        }
      }).get();
    }
    catch (ExecutionException e) {
      // get wraps whatever connect threw, so the cause's message, not the wrapper's, becomes the
      // exception's text.
      throw new RemoteSdkException(e.getCause().getMessage(), e.getCause());
    }
    catch (InterruptedException e) {
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }
}
