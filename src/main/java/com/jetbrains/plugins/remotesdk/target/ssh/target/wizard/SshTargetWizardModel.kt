/*
 * Turns the connection details gathered by an SSH target wizard into an SshConfig, attaches it to
 * the target being built and, for web-deployment targets, creates or updates a deployment server
 * entry. applyChanges builds the config and names the target. prepareTarget then registers the
 * server and saves path mappings, uploading project files if asked, at most once. doCommit
 * switches on automatic upload. The language runtime chosen in the wizard is held as a fresh
 * default configuration for introspection, and the connection data is disposed together with the
 * model.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard

import com.intellij.execution.target.LanguageRuntimeConfiguration
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetWizardModel
import com.intellij.execution.target.getRuntimeType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.plugins.remotesdk.enableAutoUploadChanges
import com.jetbrains.plugins.remotesdk.savePathMappingsAndUploadProjectFilesIfNeeded
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfigurationBase
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebDeploymentTargetEnvironmentConfiguration
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class SshTargetWizardModel(
  override val project: Project,
  override val subject: SshTargetEnvironmentConfigurationBase,
  val connectionData: ConnectionData = ConnectionData(),
) : TargetWizardModel(), Disposable {
  var isCustomToolConfiguration: Boolean = false

  internal var canUseRsync: Boolean = false
  internal var useRsync: Boolean = true

  private var _languageConfigForIntrospection: LanguageRuntimeConfiguration? = null
  /**
   * Set only after a web-deployment target is prepared, so repeated prepareTarget calls do not
   * register the server or upload files again.
   */
  private var targetPrepared: Boolean = false

  init {
    // The model's own dispose does nothing, so this registration is what disposes the connection
    // data when the model goes away.
    Disposer.register(this, connectionData)
  }

  /**
   * Read-only view for the base class; setLanguageType and resetLanguageConfigForIntrospection are
   * the only places that replace it.
   */
  override val languageConfigForIntrospection: LanguageRuntimeConfiguration? by ::_languageConfigForIntrospection

  override fun applyChanges() {
    super.applyChanges()

    // The SSH config must be on the subject first, because the web-deployment server copies it
    // into its transfer config and saveTargetName looks it up through the subject.
    val sshConfig = getOrCreateSshConfig()
    subject.sshConfig = sshConfig
    if (subject is WebDeploymentTargetEnvironmentConfiguration) {
      applyWebDeploymentConfiguration(subject, sshConfig)
    }
    saveTargetName()
  }

  override fun prepareTarget() {
    // Only web-deployment targets have anything to prepare; other targets never set the flag.
    if (!targetPrepared && subject is WebDeploymentTargetEnvironmentConfiguration) {
      persistAndUploadProjectFiles(subject, subject.autoUploadProjectFiles)
      targetPrepared = true
    }
  }

  override fun doCommit() {
    super.doCommit()
    // Automatic upload is switched on only at commit and only when the user asked for project
    // files to be uploaded.
    if (subject is WebDeploymentTargetEnvironmentConfiguration && subject.autoUploadProjectFiles) {
      enableAutoUpload(subject)
    }
  }

  override fun dispose() = Unit

  fun getLanguageType(): LanguageRuntimeType<*>? = languageConfigForIntrospection?.getRuntimeType()

  fun setLanguageType(value: LanguageRuntimeType<*>?) {
    _languageConfigForIntrospection = value?.createDefaultConfig()
  }

  internal fun resetLanguageConfigForIntrospection() {
    // Swaps the current config for a fresh default of the same runtime type, discarding edits made
    // to it; stays null when no type is chosen.
    _languageConfigForIntrospection = getLanguageType()?.createDefaultConfig()
  }

  internal fun getCurrentTargetConfiguration(): TargetEnvironmentConfiguration {
    // Copies the wizard's final SSH UI data onto the subject before handing it out, so callers see
    // the current entries.
    subject.sshUiData = connectionData.resultingSshUiData
    return subject
  }

  private fun applyWebDeploymentConfiguration(
    target: WebDeploymentTargetEnvironmentConfiguration,
    sshConfig: SshConfig,
  ) {
    // Reuses the target's existing server entry or creates one with a new id; its file transfer
    // config is rebuilt on every call.
    val serverConfig = target.findWebServerConfig(project) ?: WebServerConfig(WebServerConfig.getNextId())
    val sshTransferConfig = FileTransferConfig()
    sshTransferConfig.sshConfig = sshConfig

    serverConfig.setUniqueName(project = project, serverId = serverConfig.id, serverName = sshConfig.name)
    serverConfig.fileTransferConfig = sshTransferConfig
    target.setWebServerConfig(serverConfig)
  }

  fun saveTargetName() {
    subject.findSshConfig(project)?.presentableShortName?.let {
      subject.displayName = it
    }
  }

  /**
   * When an existing SSH config is picked, no authentication details are entered.
   */
  fun authStepHappened(): Boolean = !connectionData.useExistingConfig

  private fun persistAndUploadProjectFiles(
    target: WebDeploymentTargetEnvironmentConfiguration,
    upload: Boolean,
  ) {
    // Without a server entry, nothing is registered, mapped or uploaded.
    val serverConfig = target.findWebServerConfig(project) ?: return
    GroupedServersConfigManager.getInstance(project).addServer(serverConfig)
    savePathMappingsAndUploadProjectFilesIfNeeded(project, serverConfig, target.deploymentPathMappings, upload)
  }

  private fun enableAutoUpload(target: WebDeploymentTargetEnvironmentConfiguration) {
    val serverConfig = target.findWebServerConfig(project) ?: return
    enableAutoUploadChanges(project, serverConfig, PublishConfig.getInstance(project)!!)
  }

  /**
   * Expects existingConfig to be set whenever useExistingConfig is true; otherwise a new config is
   * registered from the entered fields, with the port passed as text.
   */
  private fun getOrCreateSshConfig(): SshConfig = if (connectionData.useExistingConfig) {
    connectionData.existingConfig!!
  }
  else {
    SshConfigManager.getInstance(null).register(
      false,
      connectionData.host,
      connectionData.port.toString(),
      connectionData.username,
      connectionData.authType,
      connectionData.password,
      connectionData.passphrase,
      connectionData.savePassword,
      connectionData.savePassphrase,
      connectionData.privateKey,
      null
    )!!
  }
}

// Picks a name based on serverName that no other server (except the one with serverId) already uses.
private fun WebServerConfig.setUniqueName(
  project: Project,
  serverId: String?,
  serverName: String,
) {
  val servers = GroupedServersConfigManager.getInstance(project).flattenedServers
  // Leaves out the server being renamed, so it can keep its current name.
  val filteredServers = servers.filterNot { serverId != null && it.id == serverId }
  val serverNameSet = filteredServers.mapNotNullTo(HashSet(), WebServerConfig::getName)
  // If serverName is free it is used as is; otherwise a numbered variant in the form "name (n)" is
  // picked that no other server uses.
  name = UniqueNameGenerator.generateUniqueName(
    "", serverName, "", " (", ")"
  ) { it !in serverNameSet }
}
