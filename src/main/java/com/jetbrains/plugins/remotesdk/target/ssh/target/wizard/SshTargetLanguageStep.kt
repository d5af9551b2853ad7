/*
 * Implements the last page of the SSH target wizard, where the user sets the project path on the
 * target and edits language runtimes. createMainPanel builds the fixed layout: a top form holding
 * an rsync row placeholder and a project path field bound to model.subject.projectRootOnTarget.
 * Each _init refreshes that form and rebuilds the languages panel from a merged runtime list.
 * _init relies on fields that only createMainPanel assigns, so createMainPanel must have run
 * first. On Finish, doCommit writes the form and the edited runtimes back into model.subject and
 * then commits the model.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard

import com.intellij.execution.target.ContributedConfigurationsList
import com.intellij.execution.target.LanguageRuntimeConfiguration
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentLanguagesPanel
import com.intellij.execution.target.TargetEnvironmentWizard
import com.intellij.execution.target.LARGE_VGAP
import com.intellij.execution.target.formatStepLabel
import com.intellij.execution.target.runtimeType
import com.intellij.execution.target.targetType
import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.lang.documentation.DocumentationMarkup
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ssh.rsync.RsyncConfigurable
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Placeholder
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import com.jetbrains.plugins.remotesdk.target.ssh.target.handleSshTargetTypeBrowsing

import javax.swing.JComponent

import org.jetbrains.annotations.Nls

/**
 * The last step of the SSH target wizard: the project path on the target and the language runtimes.
 *
 * Note, [model]'s [SshTargetWizardModel.getSubject] and [SshTargetWizardModel.connectionData] must already be
 * set when this step is initialized.
 *
 * @see SshTargetConnectionStep
 */
class SshTargetLanguageStep @JvmOverloads constructor(model: SshTargetWizardModel, private val suggestRsync: Boolean = true) : SshTargetStepBase(model) {
  override fun getStepId(): Any = ID
  /**
   * Going back skips the authentication step unless the model reports that it actually took place.
   */
  override fun getPreviousStepId(): Any = if (model.authStepHappened()) SshTargetAuthStep.ID else SshTargetConnectionStep.ID
  /**
   * Returning null makes this step the last one, so the wizard offers Finish here.
   */
  override fun getNextStepId(): Any? = null
  private lateinit var mainPanel: BorderLayoutPanel
  /**
   * Nullable because _init rebuilds it each time and removeLanguagesPanel clears it in between.
   */
  private var languagesPanel: TargetEnvironmentLanguagesPanel? = null
  private lateinit var targetSpecificPanel: DialogPanel
  private lateinit var rsyncPlaceholder: Placeholder

  companion object {
    @JvmStatic
    val ID: Any = SshTargetLanguageStep::class

    private fun createMergedLanguagesList(configuration: TargetEnvironmentConfiguration,
                                          introspected: LanguageRuntimeConfiguration?
    ): ContributedConfigurationsList<LanguageRuntimeConfiguration, LanguageRuntimeType<*>> {
      val list = ContributedConfigurationsList(LanguageRuntimeType.EXTENSION_NAME)
      // copy configurations from the original configuration, the introspected one should have priority
      var resolvedConfigs: List<LanguageRuntimeConfiguration> = configuration.runtimes.resolvedConfigs()
      if (introspected != null) {
        list.addConfig(introspected)
        resolvedConfigs = resolvedConfigs.drop(1)
      }
      resolvedConfigs.forEach {
        list.addConfig(it)
      }
      return list
    }
  }

  override fun _init() {
    super._init()

    // With the auth step the wizard has four steps, otherwise three; this step is always the last,
    // so the same number is passed as both current and total.
    val step = if (model.authStepHappened()) 4 else 3
    stepDescription = formatStepLabel(step, step, stepDescriptionMessage)

    // Removes the previous languages panel first so that re-entering the step does not stack a
    // second panel into mainPanel.
    removeLanguagesPanel()
    val languagesForEditing = createMergedLanguagesList(model.subject, model.languageConfigForIntrospection)
    languagesPanel = TargetEnvironmentLanguagesPanel(model.project, model.subject.targetType,
                                                     { model.getCurrentTargetConfiguration() }, languagesForEditing) {
      // The callback re-lays out the step whenever the languages panel invokes it.
      forceMainPanelLayout()
    }.also {
      mainPanel.addToCenter(it.component)
    }

    // reset reloads the bound controls from model.subject, so a changed subject shows up when the
    // step is re-entered.
    targetSpecificPanel.reset()
    rsyncPlaceholder.component = panel {
      row {
        label(model.connectionData.resultingCredentialsLine)
        // When rsync is not suggested, the row shows only the credentials label.
        if (!suggestRsync) {
        } else if (model.canUseRsync) {
          checkBox(RemoteSdkBundle.message("sst.target.language.step.checkbox.use.rsync"))
            .bindSelected(model.subject::useRsync)
        }
        else {
          // The comment's link opens the rsync settings dialog so that rsync can be configured.
          comment(RemoteSdkBundle.message("ssh.target.rsync.label.to.reduce.upload.time.configure", DocumentationMarkup.INFORMATION_ICON)) {
            ShowSettingsUtil.getInstance().editConfigurable(mainPanel, RsyncConfigurable())
          }
        }
      }
    }
    forceMainPanelLayout()
  }

  override fun dispose() {
    // The languages panel holds UI resources that must be released along with the step.
    languagesPanel?.disposeUIResources()
    super.dispose()
  }

  private val stepDescriptionMessage: @Nls(capitalization = Nls.Capitalization.Sentence) String
    get() {
      // Without an introspected runtime, the description mentions only the project directory.
      val languageRuntimeConfiguration = model.languageConfigForIntrospection
        ?: return RemoteSdkBundle.message("sst.target.language.step.description.project.directory")
      return RemoteSdkBundle.message("sst.target.language.step.description.project.directory.and.0.runtime.configuration",
                                     languageRuntimeConfiguration.runtimeType.displayName)
    }

  private fun removeLanguagesPanel() {
    languagesPanel?.let { panel ->
      mainPanel.remove(panel.component)
      panel.disposeUIResources()
      languagesPanel = null
    }
  }

  /**
   * Revalidate and then repaint, because adding or removing child components does not refresh the
   * layout by itself.
   */
  private fun forceMainPanelLayout() {
    component.apply {
      revalidate()
      repaint()
    }
  }

  /**
   * The step never blocks Finish; an empty project path is accepted.
   */
  override fun isComplete() = true

  override fun createMainPanel(): JComponent {
    mainPanel = BorderLayoutPanel().apply {
      border = JBUI.Borders.empty(LARGE_VGAP, TargetEnvironmentWizard.defaultDialogInsets().right)
    }
    targetSpecificPanel = panel {
      row {
        rsyncPlaceholder = placeholder().align(AlignX.FILL)
      }
      row(RemoteSdkBundle.message("sst.target.language.step.description.label.project.path.on.target")) {
        val textFieldWithBrowseButton = TextFieldWithBrowseButton().apply {
          addActionListener {
            // Browsing opens a chooser on the target using the connection's SSH data and writes
            // the chosen path into the text field.
            handleSshTargetTypeBrowsing(model.connectionData.resultingSshUiData, model.project,
                                        RemoteSdkBundle.message("title.application.directory"),
                                        textField,
                                        TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT)
          }
          // Shows the current value at once; bindText also loads and stores it on reset and apply.
          text = model.subject.projectRootOnTarget
        }
        cell(textFieldWithBrowseButton)
          .bindText(model.subject::projectRootOnTarget)
          .align(AlignX.FILL)
          .comment(RemoteSdkBundle.message(
            "sst.target.language.step.comment.text.files.required.to.run.application.on.target.will.be.copied.to.this.directory"))
      }
    }.withBorder(visualPadding())
    mainPanel.addToTop(targetSpecificPanel)
    return mainPanel
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    return languagesPanel?.preferredFocusedComponent
  }

  override fun doCommit(commitType: AbstractWizardStepEx.CommitType?) {
    // Only Finish saves anything; other commit types leave model.subject untouched.
    if (commitType == AbstractWizardStepEx.CommitType.Finish) {
      targetSpecificPanel.apply()
      // Relies on _init having created the languages panel before Finish.
      languagesPanel!!.apply {
        applyAll()
        // Replaces every runtime in the subject with the edited list, so runtimes removed in the
        // panel are dropped.
        model.subject.runtimes.replaceAllWith(languagesList.resolvedConfigs())
      }
      // Runs after both panels have applied, so the model commits the fully updated subject.
      model.commit()
    }
  }
}
