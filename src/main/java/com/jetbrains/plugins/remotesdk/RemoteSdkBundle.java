/*
 * Looks up the plug-in's texts by key in the messages.RemoteSdkBundle resource bundle and fills
 * placeholders such as {0} from the arguments with MessageFormat.
 */
package com.jetbrains.plugins.remotesdk;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;

public final class RemoteSdkBundle {
  private static final @NonNls String BUNDLE = "messages.RemoteSdkBundle";

  private RemoteSdkBundle() {
  }

  public static @Nls String message(@NonNls String key, Object... params) {
    return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), params);
  }
}
