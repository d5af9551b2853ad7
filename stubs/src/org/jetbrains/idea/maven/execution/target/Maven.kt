// Stand-in for the Maven plug-in's run-target types: the Maven runtime configuration and its upload-root extension point.
package org.jetbrains.idea.maven.execution.target

import com.intellij.execution.target.LanguageRuntimeConfiguration
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.openapi.extensions.ExtensionPointName
import java.nio.file.Path

class MavenRuntimeTargetConfiguration : LanguageRuntimeConfiguration("MavenRuntime")

interface TargetConfigurationMavenExtension {
  fun createUploadRoot(mavenRuntimeConfiguration: MavenRuntimeTargetConfiguration?, targetEnvironmentRequest: TargetEnvironmentRequest,
                       volumeDescriptor: LanguageRuntimeType.VolumeDescriptor, localRootPath: Path): TargetEnvironment.UploadRoot?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<TargetConfigurationMavenExtension>("org.jetbrains.idea.maven.targetConfigurationExtension")
  }
}
