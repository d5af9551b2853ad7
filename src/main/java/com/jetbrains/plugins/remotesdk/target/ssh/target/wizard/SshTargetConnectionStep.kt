/*
 * First wizard step: collects host, port and user for a new SSH configuration, or picks an
 * existing one, into the model's connection data. Text fields and the check box are bound to that
 * data, loaded by form.reset in _init and written back by form.apply in doCommit; the combo is
 * copied by hand. The committed choice decides whether the authentication step follows.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import com.jetbrains.plugins.remotesdk.target.ssh.target.canRunRsync
import javax.swing.DefaultComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTextField

/** The first step of the SSH target wizard: host, port and user of a new SSH configuration, or an existing one. */
class SshTargetConnectionStep(model: SshTargetWizardModel) : SshTargetStepBase(model) {
  companion object {
    /**
     * The class object is the step id, which the authentication step names as its previous step.
     */
    @JvmStatic
    val ID: Any = SshTargetConnectionStep::class
  }

  internal val existingConfigs = JComboBox<SshConfig>()
  private val useExistingConfig = JCheckBox(RemoteSdkBundle.message("ssh.target.connection.step.existing"))
  private lateinit var form: DialogPanel

  override fun getStepId(): Any = ID
  override fun getPreviousStepId(): Any? = null
  /**
   * Reads the committed flag, not the check box, so it reflects the state saved by doCommit.
   */
  override fun getNextStepId(): Any = if (model.connectionData.useExistingConfig) SshTargetLanguageStep.ID else SshTargetAuthStep.ID
  /** "Existing SSH configuration" can be left only with one chosen. */
  override fun isComplete() = !useExistingConfig.isSelected || existingConfigs.selectedItem != null

  override fun _init() {
    super._init()
    stepDescription = RemoteSdkBundle.message("ssh.target.connection.step.description")
    // The list is reloaded on every visit, picking up configurations added in the meantime.
    existingConfigs.model = DefaultComboBoxModel(SshConfigManager.getInstance(model.project).configs.toTypedArray())
    // A choice from an earlier visit is selected again when the data holds one.
    model.connectionData.existingConfig?.let { existingConfigs.selectedItem = it }
    form.reset()
  }

  override fun createMainPanel(): JComponent = panel {
    val data = model.connectionData
    row(RemoteSdkBundle.message("ssh.target.connection.step.host")) { cell(JTextField(30)).bindText(data::host) }
    row(RemoteSdkBundle.message("ssh.target.connection.step.port")) { cell(JTextField(6)).bindIntText(data::port) }
    row(RemoteSdkBundle.message("ssh.target.connection.step.username")) { cell(JTextField(20)).bindText(data::username) }
    row {
      cell(useExistingConfig).bindSelected(data::useExistingConfig)
      cell(existingConfigs)
    }
  }.withBorder(visualPadding()).also { form = it }

  override fun doCommit(commitType: CommitType?) {
    form.apply()
    // Stored even when the check box is off; resultingSshUiData then ignores it and builds a
    // configuration from the fields.
    model.connectionData.existingConfig = existingConfigs.selectedItem as SshConfig?
    model.canUseRsync = canRunRsync()
  }
}
