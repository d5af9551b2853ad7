// Stand-in for the Deployment plug-in's mapping of a local path to a deploy path.
package com.jetbrains.plugins.webDeployment.config;

public class DeploymentPathMapping {
  private String myLocalPath;
  private String myDeployPath;

  public String getLocalPath() {
    return myLocalPath;
  }

  public void setLocalPath(String localPath) {
    myLocalPath = localPath;
  }

  public String getDeployPath() {
    return myDeployPath;
  }

  public void setDeployPath(String deployPath) {
    myDeployPath = deployPath;
  }
}
