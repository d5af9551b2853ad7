/*
 * Defines the SSH run-target type: each run on such a target gets an SshRemoteEnvironmentRequest,
 * and a new target is built by a three-step wizard. SshTargetType binds the base to
 * SshTargetEnvironmentConfiguration under the type id "ssh/sftp".
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.openapi.project.Project
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshTargetAuthStep
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshTargetConnectionStep
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshTargetLanguageStep
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshTargetWizardModel

/** A run-target type reached over SSH: runs prepare an [SshRemoteEnvironmentRequest]; a new target is made with the SSH wizard. */
abstract class SshTargetTypeBase<C : SshTargetEnvironmentConfigurationBase>(id: String) : TargetEnvironmentType<C>(id) {
  /**
   * Each call builds a new request around the given configuration, on a Unix platform by default.
   */
  override fun createEnvironmentRequest(project: Project?, config: C) = SshRemoteEnvironmentRequest(project, config)

  /**
   * One model is shared by all three steps, so each reads what earlier ones committed; the list
   * order is connection, authentication, language.
   */
  override fun createStepsForNewWizard(project: Project, configuration: C, runtimeType: LanguageRuntimeType<*>?) =
    SshTargetWizardModel(project, configuration).apply { setLanguageType(runtimeType) }
      .let { listOf(SshTargetConnectionStep(it), SshTargetAuthStep(it), SshTargetLanguageStep(it)) }
}

class SshTargetType : SshTargetTypeBase<SshTargetEnvironmentConfiguration>("ssh/sftp") {
  override val displayName: String get() = RemoteSdkBundle.message("ssh.target.type.name")
  override fun createDefaultConfig() = SshTargetEnvironmentConfiguration()
}
