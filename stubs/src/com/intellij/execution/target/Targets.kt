// Stand-in for the host's run-target API: target configurations, requests, environments, language runtimes and the wizard model.
package com.intellij.execution.target

import com.intellij.execution.Platform
import com.intellij.execution.target.value.TargetValue
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.awt.Insets
import java.nio.file.Path
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList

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

object TargetEnvironmentWizard {
  @JvmStatic fun defaultDialogInsets(): Insets = Insets(LARGE_VGAP, 20, LARGE_VGAP, 20)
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
