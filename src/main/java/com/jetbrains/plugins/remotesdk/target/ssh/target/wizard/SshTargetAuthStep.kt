/*
 * Collects how a new SSH configuration logs in: auth type, password, private key path and
 * passphrase. The two save check boxes are bound to the model's connection data through form.reset
 * and form.apply; the other fields are copied by hand in doCommit. It sits between the connection
 * step and the language step.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard

import com.intellij.openapi.ui.DialogPanel
import com.intellij.remote.AuthType
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPasswordField
import javax.swing.JTextField

/** The second step of the SSH target wizard, for a new SSH configuration only: password, or key pair with its passphrase. */
class SshTargetAuthStep(model: SshTargetWizardModel) : SshTargetStepBase(model) {
  companion object {
    /**
     * The class object serves as the step id, and the connection step names it as its next step.
     */
    @JvmStatic
    val ID: Any = SshTargetAuthStep::class
  }

  /**
   * Offers password and key pair only.
   */
  internal val authTypes = JComboBox(arrayOf(AuthType.PASSWORD, AuthType.KEY_PAIR))
  internal val passwordField = JPasswordField(20)
  internal val privateKeyField = JTextField(30)
  internal val passphraseField = JPasswordField(20)
  /**
   * Set by createMainPanel, which must run before _init or doCommit use it.
   */
  private lateinit var form: DialogPanel

  override fun getStepId(): Any = ID
  override fun getPreviousStepId(): Any = SshTargetConnectionStep.ID
  override fun getNextStepId(): Any = SshTargetLanguageStep.ID
  override fun isComplete() = true

  override fun _init() {
    super._init()
    // The description names the connection collected so far, built from the current connection
    // data.
    stepDescription = RemoteSdkBundle.message("ssh.target.auth.step.description", model.connectionData.resultingCredentialsLine)
    authTypes.selectedItem = model.connectionData.authType
    form.reset()
  }

  override fun createMainPanel(): JComponent = panel {
    val data = model.connectionData
    row(RemoteSdkBundle.message("ssh.target.auth.step.type")) { cell(authTypes) }
    row(RemoteSdkBundle.message("ssh.target.auth.step.password")) {
      cell(passwordField)
      checkBox(RemoteSdkBundle.message("ssh.target.auth.step.save")).bindSelected(data::savePassword)
    }
    row(RemoteSdkBundle.message("ssh.target.auth.step.key")) { cell(privateKeyField) }
    row(RemoteSdkBundle.message("ssh.target.auth.step.passphrase")) {
      cell(passphraseField)
      checkBox(RemoteSdkBundle.message("ssh.target.auth.step.save")).bindSelected(data::savePassphrase)
    }
  }.withBorder(visualPadding()).also { form = it }

  override fun doCommit(commitType: CommitType?) {
    form.apply()
    val data = model.connectionData
    data.authType = authTypes.selectedItem as AuthType
    // An empty field stores null; the key path is also nulled when it holds only spaces, the
    // secrets only when empty.
    data.password = String(passwordField.password).ifEmpty { null }
    data.privateKey = privateKeyField.text.ifBlank { null }
    data.passphrase = String(passphraseField.password).ifEmpty { null }
  }
}
