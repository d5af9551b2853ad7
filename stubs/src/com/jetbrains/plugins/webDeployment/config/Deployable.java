// Stand-in for the Deployment plug-in's deployable server.
package com.jetbrains.plugins.webDeployment.config;

public interface Deployable {
  String getId();

  String getName();

  FileTransferConfig getFileTransferConfig();
}
