// Stand-in for the Deployment plug-in's server: an id, a name and its file transfer settings.
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.ssh.config.unified.SshConfig;
import java.util.UUID;

public class WebServerConfig implements Deployable {
  private final String myId;
  private String myName;
  private FileTransferConfig myFileTransferConfig = new FileTransferConfig();

  public WebServerConfig(String id) {
    myId = id;
  }

  public static String getNextId() {
    return UUID.randomUUID().toString();
  }

  @Override
  public String getId() {
    return myId;
  }

  @Override
  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  @Override
  public FileTransferConfig getFileTransferConfig() {
    return myFileTransferConfig;
  }

  public void setFileTransferConfig(FileTransferConfig config) {
    myFileTransferConfig = config;
  }

  public SshConfig findSshConfig(Project project) {
    return myFileTransferConfig.getSshConfig();
  }

  public static class RemotePath {
    public final String path;

    public RemotePath(String path) {
      this.path = path;
    }
  }
}
