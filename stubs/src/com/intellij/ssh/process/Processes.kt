// Stand-in for the host's SSH processes: exec and shell channels seen as java.lang.Process, and output capture.
package com.intellij.ssh.process

import com.intellij.execution.process.ProcessOutput
import com.intellij.ssh.channels.ShellChannel
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.Session
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import kotlin.concurrent.thread

abstract class SshProcessBase : Process() {
  protected abstract val closed: Boolean
  override fun waitFor(): Int {
    while (!closed) Thread.sleep(10)
    return exitValue()
  }
  override fun isAlive(): Boolean = !closed
}

class SshExecProcess(private val session: Session, private val channel: ChannelExec) : SshProcessBase() {
  private val stdout = channel.inputStream
  private val stderr = channel.errStream
  override val closed get() = channel.isClosed
  override fun getOutputStream(): OutputStream = channel.outputStream
  override fun getInputStream(): InputStream = stdout
  override fun getErrorStream(): InputStream = stderr
  override fun exitValue(): Int = if (closed) channel.exitStatus else throw IllegalThreadStateException()
  override fun destroy() {
    channel.disconnect()
    session.disconnect()
  }
}

class SshShellProcess(private val channel: ShellChannel) : SshProcessBase() {
  override val closed get() = !channel.isConnected
  override fun getOutputStream(): OutputStream = channel.outputStream
  override fun getInputStream(): InputStream = channel.inputStream
  override fun getErrorStream(): InputStream = InputStream.nullInputStream()
  override fun exitValue(): Int = if (closed) channel.exitStatus else throw IllegalThreadStateException()
  override fun destroy() = channel.close()
}

class CapturingSshProcessHandler(private val process: Process, charset: Charset?, @Suppress("UNUSED_PARAMETER") commandLine: String) {
  private val charset = charset ?: Charsets.UTF_8

  fun runProcess(): ProcessOutput {
    var stderr = ""
    val reader = thread { stderr = process.errorStream.readAllBytes().toString(charset) }
    val stdout = process.inputStream.readAllBytes().toString(charset)
    reader.join()
    val exitCode = process.waitFor()
    process.destroy()
    return ProcessOutput(stdout, stderr, exitCode)
  }
}
