/*
 * Decides where a local Maven root is uploaded on an SSH target that uses rsync, and builds that
 * upload root. It returns null unless the target is SSH, rsync is on and a project root on the
 * target is set. Otherwise the local path is hashed into a fixed subdirectory under that project
 * root. The Maven runtime's data for the volume is then attached to the upload root.
 */
package com.intellij.remoteRun.maven

import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.io.DigestUtil
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfiguration
import org.jetbrains.idea.maven.execution.target.MavenRuntimeTargetConfiguration
import org.jetbrains.idea.maven.execution.target.TargetConfigurationMavenExtension
import java.nio.file.Path

class MavenOnSshTargetConfigurationExtension : TargetConfigurationMavenExtension {
  override fun createUploadRoot(
    mavenRuntimeConfiguration: MavenRuntimeTargetConfiguration?,
    targetEnvironmentRequest: TargetEnvironmentRequest,
    volumeDescriptor: LanguageRuntimeType.VolumeDescriptor,
    localRootPath: Path,
  ): TargetEnvironment.UploadRoot? {
    // Each of the three checks below returns null when it fails, so the caller gets no upload
    // root.
    val config = targetEnvironmentRequest.configuration
    if (config !is SshTargetEnvironmentConfiguration) {
      return null
    }
    if (!config.useRsync) {
      return null
    }
    val applicationDir = config.projectRootOnTarget
    if (applicationDir.isNullOrBlank()) {
      return null
    }
    val platform = targetEnvironmentRequest.targetPlatform.platform
    val fileSeparator = platform.fileSeparator
    // directory name is derived from a hash of the local root path
    val targetRootParentDirName = localRootPath.sha256().take(16)
    // For example, "/srv/app" plus "/" and the 16-character name gives "/srv/app/<16 hex chars>".
    // The separator comes from the target platform, not the local one.
    val targetRootParentDir = "$applicationDir$fileSeparator$targetRootParentDirName"
    val targetRootPath = TargetEnvironment.TargetPath.Temporary(volumeDescriptor.type.id, targetRootParentDir)
    return TargetEnvironment.UploadRoot(localRootPath, targetRootPath).also {
      // If there is no Maven runtime configuration, volumeData is set to null.
      it.volumeData = mavenRuntimeConfiguration?.getTargetSpecificData(volumeDescriptor)
    }
  }

  private fun Path.sha256(): String {
    val digest = DigestUtil.sha256()
    // The path's string form is encoded as UTF-8, so two spellings of the same path give different
    // hashes.
    digest.update(toString().toByteArray())
    return StringUtil.toHexString(digest.digest())
  }
}
