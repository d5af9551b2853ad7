// Stand-in for the host's SSH channels: SFTP (files, home, upload with progress) and an interactive shell, on JSch.
package com.intellij.ssh.channels

import com.intellij.ssh.RemoteFileObject
import com.intellij.ssh.SftpProgressTracker
import com.intellij.ssh.SshException
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpATTRS
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.SftpProgressMonitor
import java.io.File
import java.io.InputStream
import java.io.OutputStream

class SftpChannel(private val session: Session, private val sftp: ChannelSftp) : AutoCloseable {
  fun getHome(): String = call { sftp.home }

  fun file(path: String): RemoteFileObject = object : RemoteFileObject {
    private fun stat(): SftpATTRS? = try {
      sftp.stat(path)
    }
    catch (e: SftpException) {
      if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) null else throw SshException(e.message, e)
    }

    override fun exists() = stat() != null
    override fun isDir() = stat()?.isDir == true
    override fun mkdir() = call { sftp.mkdir(path) }
  }

  /** Copies a file, or a folder with all it holds, to [remotePath]. */
  fun upload(local: File, remotePath: String, tracker: SftpProgressTracker?) {
    if (local.isDirectory) {
      if (!file(remotePath).isDir()) file(remotePath).mkdir()
      local.listFiles()?.forEach { upload(it, "$remotePath/${it.name}", tracker) }
      return
    }
    call {
      sftp.put(local.path, remotePath, object : SftpProgressMonitor {
        override fun init(op: Int, src: String?, dest: String?, max: Long) {}
        override fun end() {}
        override fun count(count: Long): Boolean {
          tracker?.onBytesTransferred(count)
          return tracker?.isCanceled() != true
        }
      })
    }
  }

  private fun <T> call(action: () -> T): T = try {
    action()
  }
  catch (e: SftpException) {
    throw SshException("${e.message} (SFTP status ${e.id})", e)
  }

  override fun close() {
    sftp.disconnect()
    session.disconnect()
  }
}

class ShellChannel(private val session: Session, private val channel: ChannelShell,
                   val inputStream: InputStream, val outputStream: OutputStream) : AutoCloseable {
  val isConnected: Boolean get() = !channel.isClosed
  val exitStatus: Int get() = channel.exitStatus

  override fun close() {
    channel.disconnect()
    session.disconnect()
  }
}
