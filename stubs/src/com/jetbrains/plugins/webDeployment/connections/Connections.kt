// Stand-in for the Deployment plug-in's connections: an SFTP file system of commons-vfs2 (on JSch) per connection.
package com.jetbrains.plugins.webDeployment.connections

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remote.AuthType
import com.intellij.ssh.interaction.ConnectionOwner
import com.jetbrains.plugins.webDeployment.config.Deployable
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig
import org.apache.commons.vfs2.CacheStrategy
import org.apache.commons.vfs2.FileName
import org.apache.commons.vfs2.FileObject
import org.apache.commons.vfs2.FileSystemException
import org.apache.commons.vfs2.FileSystemOptions
import org.apache.commons.vfs2.auth.StaticUserAuthenticator
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder
import org.apache.commons.vfs2.impl.StandardFileSystemManager
import org.apache.commons.vfs2.provider.sftp.IdentityInfo
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder
import java.io.File
import java.time.Duration

class RemoteConnection internal constructor(private val manager: StandardFileSystemManager, private val root: FileObject) {
  fun resolveRoot(): FileObject = root
  @Throws(FileSystemException::class) fun resolveFile(name: FileName): FileObject? = manager.resolveFile(name.uri)
  fun release() = manager.close()
}

class RemoteConnectionManager {
  @Throws(FileSystemException::class)
  fun openConnection(owner: ConnectionOwner, title: String, deployable: Deployable, origin: FileTransferConfig.Origin,
                     requestor: Any?, indicator: ProgressIndicator?): RemoteConnection {
    val credentials = deployable.fileTransferConfig.credentials()
    val options = FileSystemOptions()
    val sftp = SftpFileSystemConfigBuilder.getInstance()
    sftp.setStrictHostKeyChecking(options, "no")
    sftp.setUserDirIsRoot(options, false)
    sftp.setDisableDetectExecChannel(options, true)
    sftp.setConnectTimeout(options, Duration.ofSeconds(10))
    DefaultFileSystemConfigBuilder.getInstance()
      .setUserAuthenticator(options, StaticUserAuthenticator(null, credentials.userName, credentials.password))
    if (credentials.authType == AuthType.KEY_PAIR) {
      sftp.setIdentityProvider(options, IdentityInfo(File(credentials.privateKeyFile!!), credentials.passphrase?.toByteArray()))
    }
    val manager = StandardFileSystemManager().apply {
      cacheStrategy = CacheStrategy.ON_CALL
      init()
    }
    try {
      return RemoteConnection(manager, manager.resolveFile("sftp://${credentials.host}:${credentials.port}/", options).also { it.exists() })
    }
    catch (e: FileSystemException) {
      manager.close()
      throw e
    }
  }

  companion object {
    @JvmStatic fun getInstance() = RemoteConnectionManager()
  }
}
