// Stand-in for the host's SSH library, doing real SSH through JSch: connections, SFTP files, shells and remote processes.
package com.intellij.ssh

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.channels.ShellChannel
import com.intellij.ssh.process.SshExecProcess
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import java.io.File
import java.util.concurrent.TimeUnit

class SshException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

fun interface ForceDisconnectListener {
  fun forceDisconnect()
}

interface SftpProgressTracker {
  fun onBytesTransferred(count: Long)
  fun isCanceled(): Boolean
}

class SshConnection(private val session: Session) : AutoCloseable {
  fun isConnected(): Boolean = session.isConnected
  override fun close() = session.disconnect()
}

class ConnectionBuilder(private val credentials: RemoteCredentials) {
  private var timeoutSeconds = 0L

  fun withConnectionTimeout(seconds: Long): ConnectionBuilder = apply { timeoutSeconds = seconds }

  fun connect(timeout: Long, unit: TimeUnit): SshConnection = SshConnection(openSession(unit.toMillis(timeout)))

  fun openSftpChannel(timeoutSeconds: Int): SftpChannel {
    val session = openSession(TimeUnit.SECONDS.toMillis(this.timeoutSeconds))
    return wrap(session) {
      val sftp = session.openChannel("sftp") as ChannelSftp
      sftp.connect(TimeUnit.SECONDS.toMillis(timeoutSeconds.toLong()).toInt())
      SftpChannel(session, sftp)
    }
  }

  fun shellBuilder(): ShellChannelBuilder = ShellChannelBuilder(this)

  internal fun <T> wrap(session: Session, open: () -> T): T =
    try {
      open()
    }
    catch (e: Exception) {
      session.disconnect()
      throw SshException(e.message, e)
    }

  internal fun openSession(timeoutMillis: Long): Session {
    try {
      if (credentials.host.isNullOrEmpty()) throw JSchException("Host is empty")
      val jsch = JSch()
      when (credentials.authType) {
        AuthType.KEY_PAIR -> jsch.addIdentity(credentials.privateKeyFile, credentials.passphrase)
        // Only the three default key files in ~/.ssh are tried, while the platform's OpenSSH type
        // also uses the OpenSSH config and the authentication agent.
        AuthType.OPEN_SSH -> listOf("id_ed25519", "id_ecdsa", "id_rsa").map { File(System.getProperty("user.home"), ".ssh/$it") }
          .filter { it.isFile }.forEach { jsch.addIdentity(it.path) }
        AuthType.PASSWORD -> Unit
      }
      val session = jsch.getSession(credentials.userName.orEmpty(), credentials.host.orEmpty(), credentials.port)
      if (credentials.authType == AuthType.PASSWORD) session.setPassword(credentials.password.orEmpty())
      session.setConfig("StrictHostKeyChecking", "no")
      session.connect(timeoutMillis.toInt())
      return session
    }
    catch (e: JSchException) {
      throw SshException(e.message, e)
    }
  }
}

class ShellChannelBuilder(private val builder: ConnectionBuilder) {
  private var pty = false

  fun withAllocatePty(allocate: Boolean): ShellChannelBuilder = apply { pty = allocate }

  fun openChannel(): ShellChannel {
    val session = builder.openSession(0)
    return builder.wrap(session) {
      val channel = session.openChannel("shell") as ChannelShell
      channel.setPty(pty)
      channel.setPtyType("xterm")
      val input = channel.inputStream
      val output = channel.outputStream
      channel.connect()
      ShellChannel(session, channel, input, output)
    }
  }
}

class ExecProcessBuilder(private val builder: ConnectionBuilder, private val command: GeneralCommandLine) {
  private var pty = false

  fun withChangeDir(changeDir: Boolean): ExecProcessBuilder = this
  fun withAllocatePty(allocate: Boolean): ExecProcessBuilder = apply { pty = allocate }

  fun start(): SshExecProcess {
    val session = builder.openSession(0)
    return builder.wrap(session) {
      val channel = session.openChannel("exec") as ChannelExec
      channel.setCommand(command.commandLineString)
      channel.setPty(pty)
      val process = SshExecProcess(session, channel)
      channel.connect()
      process
    }
  }
}

interface RemoteFileObject {
  fun exists(): Boolean
  fun isDir(): Boolean
  fun mkdir()
}

object RemoteCredentialsUtil {
  @JvmStatic fun connectionBuilder(credentials: RemoteCredentials, project: Project?): ConnectionBuilder = ConnectionBuilder(credentials)
  @JvmStatic fun processBuilder(builder: ConnectionBuilder, command: GeneralCommandLine): ExecProcessBuilder = ExecProcessBuilder(builder, command)
}
