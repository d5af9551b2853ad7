// Stand-in for the host's run-target API: target types, configurations, requests, environments, language runtimes, the wizard model and dialog.
package com.intellij.execution.target

import com.intellij.execution.Platform
import com.intellij.execution.target.value.TargetValue
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.ide.wizard.AbstractWizardStepEx.CommitType
import com.intellij.openapi.ui.DialogWrapper
import java.awt.BorderLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.nio.file.Path
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel

const val LARGE_VGAP = 16

class TargetPlatform(val platform: Platform)

interface TargetProgressIndicator {
  fun addSystemLine(message: String)
  fun isCanceled(): Boolean
}

/** Language runtimes of a target, in order. */
class ContributedConfigurationsList<C : LanguageRuntimeConfiguration, T : LanguageRuntimeType<out C>>(@Suppress("UNUSED_PARAMETER") extensionPoint: ExtensionPointName<T>) {
  private val configs = mutableListOf<C>()
  fun addConfig(config: C) = configs.add(config)
  fun resolvedConfigs(): List<C> = configs.toList()
  fun replaceAllWith(newConfigs: List<C>) {
    configs.clear()
    configs.addAll(newConfigs)
  }
}

abstract class LanguageRuntimeConfiguration(val typeId: String) {
  private val targetSpecificData = mutableMapOf<String, Any?>()
  fun getTargetSpecificData(volumeDescriptor: LanguageRuntimeType.VolumeDescriptor): Any? = targetSpecificData[volumeDescriptor.type.id]
  fun setTargetSpecificData(volumeDescriptor: LanguageRuntimeType.VolumeDescriptor, data: Any?) {
    targetSpecificData[volumeDescriptor.type.id] = data
  }
}

abstract class LanguageRuntimeType<C : LanguageRuntimeConfiguration>(val id: String) {
  abstract val displayName: String
  abstract fun createDefaultConfig(): C

  class VolumeType(val id: String)
  class VolumeDescriptor(val type: VolumeType)

  companion object {
    @JvmField val EXTENSION_NAME = ExtensionPointName<LanguageRuntimeType<*>>("com.intellij.executionTargetLanguageRuntimeType")
  }
}

fun LanguageRuntimeConfiguration.getRuntimeType(): LanguageRuntimeType<*>? =
  LanguageRuntimeType.EXTENSION_NAME.extensionList.firstOrNull { it.id == typeId }

val LanguageRuntimeConfiguration.runtimeType: LanguageRuntimeType<*> @JvmName("requireRuntimeType") get() = getRuntimeType()!!

abstract class TargetEnvironmentConfiguration(val typeId: String) {
  var displayName: String = ""
  open var projectRootOnTarget: String = ""
  open var useRsync: Boolean = false
  val runtimes = ContributedConfigurationsList<LanguageRuntimeConfiguration, LanguageRuntimeType<*>>(LanguageRuntimeType.EXTENSION_NAME)
}

val TargetEnvironmentConfiguration.targetType: String get() = typeId

interface TargetBasedSdkAdditionalData {
  val targetEnvironmentConfiguration: TargetEnvironmentConfiguration?
}

interface TargetEnvironmentRequest {
  val configuration: TargetEnvironmentConfiguration?
  val targetPlatform: TargetPlatform
  var projectPathOnTarget: String
  val uploadVolumes: Set<TargetEnvironment.UploadRoot>
  val downloadVolumes: Set<TargetEnvironment.DownloadRoot>
  val targetPortBindings: Set<TargetEnvironment.TargetPortBinding>
  val localPortBindings: Set<TargetEnvironment.LocalPortBinding>
  fun duplicate(): TargetEnvironmentRequest
  fun prepareEnvironment(progressIndicator: TargetProgressIndicator): TargetEnvironment
  fun onEnvironmentPrepared(callback: (TargetEnvironment, TargetProgressIndicator) -> Unit)
  fun getDefaultVolume(): Volume

  interface Volume {
    fun createUpload(localPath: String): TargetValue<String>
  }
}

abstract class TargetEnvironment(open val request: TargetEnvironmentRequest) {
  abstract val targetPlatform: TargetPlatform
  abstract val uploadVolumes: Map<UploadRoot, UploadableVolume>
  abstract fun shutdown()

  sealed class TargetPath {
    class Temporary(val hint: String? = null, val parentDirectory: String? = null) : TargetPath()
  }

  class UploadRoot(val localRootPath: Path, val targetRootPath: TargetPath) {
    var volumeData: Any? = null
  }

  class DownloadRoot
  class TargetPortBinding
  class LocalPortBinding

  interface UploadableVolume {
    val localRoot: Path
    val targetRoot: String
  }
}

/** The languages part of a target's page: lists the runtimes being edited. */
@Suppress("UNUSED_PARAMETER")
class TargetEnvironmentLanguagesPanel(
  project: Project, targetType: String, targetSupplier: () -> TargetEnvironmentConfiguration,
  val languagesList: ContributedConfigurationsList<LanguageRuntimeConfiguration, LanguageRuntimeType<*>>, onChange: () -> Unit,
) {
  private val list = JList(DefaultListModel<String>().apply { languagesList.resolvedConfigs().forEach { addElement(it.getRuntimeType()?.displayName ?: it.typeId) } })
  val component: JComponent get() = list
  val preferredFocusedComponent: JComponent get() = list
  fun applyAll() = Unit
  fun disposeUIResources() = Unit
}

/** A kind of run target that a plug-in registers: its default configuration, its "new target" wizard steps and its run requests. */
abstract class TargetEnvironmentType<C : TargetEnvironmentConfiguration>(val id: String) {
  abstract val displayName: String
  abstract fun createDefaultConfig(): C
  abstract fun createEnvironmentRequest(project: Project?, config: C): TargetEnvironmentRequest
  open fun createStepsForNewWizard(project: Project, configuration: C, runtimeType: LanguageRuntimeType<*>?): List<AbstractWizardStepEx>? = null

  companion object {
    @JvmField val EXTENSION_NAME = ExtensionPointName<TargetEnvironmentType<*>>("com.intellij.executionTargetType")
  }
}

/** The "new target" wizard: shows the steps as their ids lead, commits a step when it is left; Finish closes it with OK. */
class TargetEnvironmentWizard(project: Project?, private val steps: List<AbstractWizardStepEx>) : DialogWrapper(project, true) {
  private val content = JPanel(BorderLayout())
  private var step = steps.first()
  private val moves = CommitType.values().map { type ->
    object : AbstractAction(if (type == CommitType.Prev) "Previous" else type.name) {
      override fun actionPerformed(e: ActionEvent?) = leave(type)
    }
  }

  init {
    title = step.title
    enter(step)
    init()
  }

  private fun leave(type: CommitType) {
    if (type != CommitType.Prev && !step.isComplete) return
    step.commit(type)
    val id = if (type == CommitType.Prev) step.previousStepId else step.nextStepId
    if (type == CommitType.Finish) close(OK_EXIT_CODE) else enter(steps.first { it.stepId == id })
  }

  private fun enter(newStep: AbstractWizardStepEx) {
    step = newStep.apply { _init() }
    content.removeAll()
    content.add(step.component)
    val (previous, next, finish) = moves
    previous.isEnabled = step.previousStepId != null
    next.isEnabled = step.nextStepId != null
    finish.isEnabled = !next.isEnabled
    window?.pack()
  }

  override fun createCenterPanel(): JComponent = content
  override fun createActions(): Array<Action> = (moves + myCancelAction).toTypedArray()

  companion object {
    @JvmStatic fun defaultDialogInsets(): Insets = Insets(LARGE_VGAP, 20, LARGE_VGAP, 20)
  }
}

fun formatStepLabel(step: Int, totalSteps: Int, text: String): String = "Step $step of $totalSteps: $text"

/** The model behind a target wizard: Finish commits it, which applies the changes and then prepares the target. */
abstract class TargetWizardModel {
  abstract val project: Project
  abstract val subject: TargetEnvironmentConfiguration
  open val languageConfigForIntrospection: LanguageRuntimeConfiguration? get() = null
  open fun applyChanges() = Unit
  open fun prepareTarget() = Unit
  open fun doCommit() = prepareTarget()

  fun commit() {
    applyChanges()
    doCommit()
  }
}
