/*
 * Registers the credentials type that refers to a deployment server by a PresentableId;
 * getInstance finds the registered instance of this class and fails when it is missing.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.util.Key;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.PresentableId;
import com.intellij.remote.ext.RemoteCredentialsHandler;

/**
 * Credentials of a deployment server, held as the server's id and name.
 */
public class WebDeploymentCredentialsType extends CredentialsType<PresentableId> {
  private static final Key<PresentableId> WEB_DEPLOYMENT_CREDENTIALS = Key.create("WEB_DEPLOYMENT_CREDENTIALS");

  public static WebDeploymentCredentialsType getInstance() {
    return EP_NAME.findExtensionOrFail(WebDeploymentCredentialsType.class);
  }

  protected WebDeploymentCredentialsType() {
    super(RemoteSdkBundle.message("web.deployment.credential.type.name"), "sftp://");
  }

  @Override
  public Key<PresentableId> getCredentialsKey() {
    return WEB_DEPLOYMENT_CREDENTIALS;
  }

  @Override
  public RemoteCredentialsHandler getHandler(PresentableId credentials) {
    return new RemoteCredentialsHandler() {
    };
  }

  @Override
  public PresentableId createCredentials() {
    // New credentials refer to no server: both constructor arguments are null.
    return new PresentableId(null, null);
  }
}
