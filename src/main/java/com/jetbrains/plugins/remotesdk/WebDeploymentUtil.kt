/*
 * Stores path mappings for a deployment server and can upload the mapped project folders to it in
 * a background task. Mappings without a local path are resolved to the project's base path before
 * saving, and the same resolved list drives the upload. ProjectFilesTransfer reuses
 * RemoteTransfer's connection and batch methods with a helpers config whose setters do nothing.
 */
package com.jetbrains.plugins.remotesdk

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.plugins.webDeployment.actions.PublishActionUtil
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.config.WebServerConfig

/**
 * Saves [mappings] as the server's path mappings (a mapping with no local path stands for the project's folder) and,
 * when [upload] is set, uploads the mapped project files to the server.
 */
fun savePathMappingsAndUploadProjectFilesIfNeeded(project: Project, server: WebServerConfig, mappings: List<DeploymentPathMapping>,
                                                  upload: Boolean) {
  // Copies are built, so the caller's mappings stay unchanged; a null local path takes the
  // project's base path.
  val resolved = mappings.map { mapping ->
    DeploymentPathMapping().also {
      it.localPath = mapping.localPath ?: project.basePath
      it.deployPath = mapping.deployPath
    }
  }
  PublishConfig.getInstance(project).setPathMappings(server.id, resolved)
  // The mappings are saved first, so they hold even when upload is false or the queued task fails.
  if (upload) ProjectFilesTransfer(project, server, resolved).upload()
}

/** Turns on automatic upload of changed files to [server]. */
fun enableAutoUploadChanges(project: Project, server: WebServerConfig, publishConfig: PublishConfig) {
  // The config holds one auto-upload server id, so this replaces any earlier choice.
  publishConfig.autoUploadServerId = server.id
}

private class ProjectFilesTransfer(private val project: Project, private val server: WebServerConfig,
                                   private val mappings: List<DeploymentPathMapping>) :
  RemoteTransfer(project, null, object : RemoteTransfer.HelpersTransferConfig {
    override fun getHelpersPath(): String = ""
    override fun createFileTransferConfig(deployable: CredentialsDeployable) = Unit
    override fun isHelpersVersionChecked(): Boolean = true
    override fun setHelpersVersionChecked(helpersVersionChecked: Boolean) = Unit
  }) {

  fun upload() {
    val title = RemoteSdkBundle.message("progress.title.uploading.project.files", server.name)
    createTask(project, title, false) { indicator ->
      val connection = openConnection(title, server, indicator)
      try {
        val context = getRemoteSdkExecutionContext(indicator, connection, server)
        // The context's config gets the same mappings, so the scan maps local files to this
        // server's paths.
        context.getConfig().setPathMappings(server.id, mappings)
        // Local paths with no file on disk are dropped instead of failing the upload.
        val files = mappings.mapNotNull { mapping -> mapping.localPath?.let { LocalFileSystem.getInstance().findFileByPath(it) } }
        executeOperationsBatch(indicator, context, PublishActionUtil.scanFiles(context, files).operations)
      }
      finally {
        // Released in finally, so a failed scan or transfer still lets the connection go.
        connection.release()
      }
    }.queue()
  }
}
