/*
 * Holds the settings of a Vagrant-based SSH target and persists them through a MyState object. The
 * projectRootOnTarget, vagrantFolder and machineName properties read and write the single private
 * values instance. getState copies that instance out, so callers get a copy rather than the live
 * object, and loadState copies into it. SSH settings are not stored here but come from toSshConfig
 * and toRemoteCredentials. asSshConfiguration wraps the derived SSH config in a new plain SSH
 * configuration that also carries useRsync.
 */
package com.jetbrains.plugins.remotesdk.target.vagrant

import com.intellij.execution.Platform
import com.intellij.execution.target.TargetPlatform
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.StoredPropertyBase
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfiguration
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfigurationBase

class VagrantEnvironmentConfiguration :
  SshTargetEnvironmentConfigurationBase("vagrant"), PersistentStateComponent<VagrantEnvironmentConfiguration.MyState> {

  class MyState : BaseState() {
    /**
     * Defaults to /vagrant and counts as a default value while it still equals it.
     */
    var projectRootOnTarget: String by notNullString("/vagrant")
    var vagrantFolder: String? by string()
    var machineName: String? by string()

    // A non-null string property that counts as default while it equals [defaultValue].
    private fun notNullString(defaultValue: String = ""): StoredPropertyBase<String> =
      property(defaultValue) { it == defaultValue }
  }

  /**
   * The one backing store for the persisted properties; loadState overwrites its contents in place
   * instead of replacing the reference.
   */
  private val values: MyState = MyState()

  override var projectRootOnTarget: String
    get() = values.projectRootOnTarget
    set(value) {
      values.projectRootOnTarget = value
    }

  var vagrantFolder: String?
    get() = values.vagrantFolder
    set(value) {
      values.vagrantFolder = value
    }

  var machineName: String?
    get() = values.machineName
    set(value) {
      values.machineName = value
    }

  // The SSH configuration is derived from the Vagrant machine, so it can't be set directly.
  override fun setSshConfig(sshConfig: SshConfig?): Nothing {
    throw UnsupportedOperationException()
  }

  override fun findSshConfig(project: Project?): SshConfig = toSshConfig()

  override fun findRemoteCredentials(project: Project?): RemoteCredentials = toRemoteCredentials()

  override fun asSshConfiguration(project: Project?): SshTargetEnvironmentConfiguration {
    val sshConfig = toSshConfig()
    return SshTargetEnvironmentConfiguration().apply {
      useRsync = this@VagrantEnvironmentConfiguration.useRsync
      // This call goes to the plain SSH configuration's setter; only this class's override throws.
      setSshConfig(sshConfig)
    }
  }

  /**
   * Kept outside MyState, so getState and loadState do not carry it.
   */
  override var useRsync: Boolean = false

  val guestMachinePlatform: TargetPlatform = TargetPlatform(Platform.UNIX)

  override fun getState(): MyState = MyState().also { it.copyFrom(values) }

  override fun loadState(state: MyState) {
    values.copyFrom(state)
  }
}
