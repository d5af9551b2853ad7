@file:JvmName("SshTargetStepBaseKt")

package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard

import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.border.Border

/**
 * Lazy, so the bundle message is resolved on first use rather than at class load.
 */
val SSH_WIZARD_TITLE by lazy { RemoteSdkBundle.message("sst.target.creation.dialog.title.new.ssh.target") }

/** A step of the SSH target wizard: its description on top of the panel the step builds; committing it goes to [doCommit]. */
abstract class SshTargetStepBase(val model: SshTargetWizardModel) : AbstractWizardStepEx(SSH_WIZARD_TITLE) {
  private val descriptionLabel = JLabel()

  var stepDescription: String
    get() = descriptionLabel.text
    set(value) {
      descriptionLabel.text = value
    }

  /**
   * Lazy, so createMainPanel runs once and only after construction finishes. Called from the
   * constructor, it would see the subclass's own properties still uninitialized.
   */
  private val stepComponent: JComponent by lazy {
    BorderLayoutPanel().addToTop(descriptionLabel).addToCenter(createMainPanel())
  }

  override fun getComponent(): JComponent = stepComponent

  /** Builds the step's panel before the step fills it. */
  override fun _init() {
    // Reading the property is enough to build the panel here, before the wizard first asks for the
    // component.
    stepComponent
  }

  protected abstract fun createMainPanel(): JComponent

  /**
   * JBUI.Borders.empty(8, 16) gives 8 px top and bottom and 16 px left and right, scaled for the
   * screen.
   */
  protected fun visualPadding(): Border = JBUI.Borders.empty(8, 16)

  /**
   * Final, so every commit reaches doCommit. By default doCommit does nothing.
   */
  final override fun commit(commitType: CommitType) = doCommit(commitType)

  protected open fun doCommit(commitType: CommitType?) = Unit
}
