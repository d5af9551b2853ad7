/*
 * Turns a Vagrant machine's configuration into SSH settings by running `vagrant ssh-config`, and
 * wraps an SSH target environment so that a Vagrant run gets its uploads and shutdown from that
 * SSH environment. Only the target platform comes from the Vagrant request itself.
 */
package com.jetbrains.plugins.remotesdk.target.vagrant

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetPlatform
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteSdkException
import com.intellij.ssh.config.unified.SshConfig
import java.io.File

/** A Vagrant machine prepared through the SSH environment of its ssh-config. */
class VagrantEnvironment(override val request: VagrantEnvironmentRequest, private val sshEnvironment: TargetEnvironment) :
  TargetEnvironment(request) {
  override val targetPlatform: TargetPlatform get() = request.targetPlatform
  override val uploadVolumes: Map<UploadRoot, UploadableVolume> get() = sshEnvironment.uploadVolumes
  override fun shutdown() = sshEnvironment.shutdown()
}

/** The SSH configuration that `vagrant ssh-config [machine]`, run in the Vagrant folder, prints. */
internal fun VagrantEnvironmentConfiguration.toSshConfig(): SshConfig {
  // A blank or null machine name is left out, so Vagrant reports its default machine; a null
  // folder makes the process run in the current working directory.
  val process = ProcessBuilder(listOfNotNull("vagrant", "ssh-config", machineName?.ifBlank { null }))
    .directory(vagrantFolder?.let(::File)).start()
  val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
  val error = process.errorStream.readAllBytes().toString(Charsets.UTF_8)
  // On a non-zero exit, the message is the trimmed stderr, or the stdout when stderr is blank.
  if (process.waitFor() != 0) throw RemoteSdkException(error.ifBlank { output }.trim())
  // Each line is split at its first run of whitespace into a key and a value, and lines without a
  // value are dropped; a repeated key keeps its last value. For example, `IdentityFile "/k/id"`
  // gives IdentityFile mapped to /k/id.
  val values = output.lines().map { it.trim().split(Regex("\\s+"), 2) }.filter { it.size == 2 }
    .associate { (key, value) -> key to value.trim('"') }
  return SshConfig(values["HostName"] ?: "127.0.0.1", values["Port"]?.toInt() ?: 22, values["User"] ?: "vagrant", AuthType.KEY_PAIR,
                   keyPath = values["IdentityFile"])
}

/**
 * Each call runs `vagrant ssh-config` again.
 */
internal fun VagrantEnvironmentConfiguration.toRemoteCredentials(): RemoteCredentials = toSshConfig().copyToCredentials()
