/*
 * Builds path mappings for web-deployment targets from the project's publish configuration. The
 * SSH credentials are found for the target, and every SFTP server whose host matches them
 * contributes its mappings. Each deploy path is resolved against that server's normalized root
 * folder.
 */
package com.jetbrains.plugins.remotesdk

import com.intellij.execution.target.TargetBasedSdkAdditionalData
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.TargetAwarePathMappingProvider
import com.intellij.util.PathMappingSettings
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebDeploymentTargetEnvironmentConfiguration
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.config.WebServerConfig

class PublishConfigTargetAwareMappingProvider : TargetAwarePathMappingProvider() {

  /**
   * getPathMappingSettings casts without a check, so it relies on this check having passed first.
   */
  override fun accepts(data: TargetBasedSdkAdditionalData): Boolean = data.targetEnvironmentConfiguration is WebDeploymentTargetEnvironmentConfiguration

  private fun collectMappings(
    webConfig: WebServerConfig,
    publishConfig: PublishConfig,
  ): List<PathMappingSettings.PathMapping> {
    val result = mutableListOf<PathMappingSettings.PathMapping>()
    val mappings = publishConfig.getPathMappings(webConfig.id)

    for (mapping in mappings) {
      // The root folder is normalized by turning backslashes into slashes, trimming whitespace and
      // stripping trailing slashes. For example, "C:\srv\app\ " becomes "C:/srv/app". The !!
      // throws if the server has no root folder set.
      val rootFolder = webConfig.fileTransferConfig.rootFolder!!.replace("\\", "/").trim().trimEnd('/')
      // A mapping is skipped when either its local path or its deploy path is null or empty.
      if (!mapping.localPath.isNullOrEmpty() && !mapping.deployPath.isNullOrEmpty()) {
        result.add(
          PathMappingSettings.PathMapping(
            mapping.localPath,
            PublishConfigMappingProvider.resolveDeployPath(rootFolder, mapping.deployPath),
          )
        )
      }
    }
    return result
  }

  override fun getPathMappingSettings(project: Project, data: TargetBasedSdkAdditionalData): PathMappingSettings {
    val targetEnvironmentConfiguration =
      data.targetEnvironmentConfiguration as WebDeploymentTargetEnvironmentConfiguration
    // If there are no credentials for the target, empty settings are returned.
    val credentials = targetEnvironmentConfiguration.findRemoteCredentials(project) ?: return PathMappingSettings()
    return getPathMappingsForDeploymentConfigurations(project, credentials)
  }

  private fun getPathMappingsForDeploymentConfigurations(project: Project, data: RemoteCredentials): PathMappingSettings {
    val mappingSettings = PathMappingSettings()
    val publishConfig = PublishConfig.getInstance(project)
    for (webConfig in RemoteSdkUtil.getSftpServerList(project)) {
      // Several servers can match the same host, and all of their mappings are added together.
      if (normalizeHost(webConfig.fileTransferConfig.host) == normalizeHost(data.host)) {
        mappingSettings.addAll(collectMappings(webConfig, publishConfig))
      }
    }
    return mappingSettings
  }

  /**
   * Only the exact string "localhost" is rewritten. A null host therefore matches only another
   * null host.
   */
  private fun normalizeHost(host: String?): String? = if ("localhost" == host) "127.0.0.1" else host
}
