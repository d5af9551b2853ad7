/*
 * Registers the credentials type whose data is a VagrantEnvironmentConfiguration; getInstance
 * looks up the registered instance of this class and fails if none is registered.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.util.Key;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.ext.RemoteCredentialsHandler;
import com.jetbrains.plugins.remotesdk.target.vagrant.VagrantEnvironmentConfiguration;

/**
 * Credentials of a Vagrant machine, held as its folder and machine name.
 */
public class VagrantCredentialsType extends CredentialsType<VagrantEnvironmentConfiguration> {
  private static final Key<VagrantEnvironmentConfiguration> VAGRANT_CREDENTIALS = Key.create("VAGRANT_CREDENTIALS");

  public static VagrantCredentialsType getInstance() {
    return EP_NAME.findExtensionOrFail(VagrantCredentialsType.class);
  }

  protected VagrantCredentialsType() {
    super(RemoteSdkBundle.message("vagrant.credential.type.name"), "vagrant://");
  }

  @Override
  public Key<VagrantEnvironmentConfiguration> getCredentialsKey() {
    return VAGRANT_CREDENTIALS;
  }

  @Override
  public RemoteCredentialsHandler getHandler(VagrantEnvironmentConfiguration credentials) {
    // A fresh handler with no overrides, so the interface defaults apply.
    return new RemoteCredentialsHandler() {
    };
  }

  @Override
  public VagrantEnvironmentConfiguration createCredentials() {
    // Each call yields a new, empty configuration.
    return new VagrantEnvironmentConfiguration();
  }
}
