/*
 * Links a terminal widget to a remote shell process: reads decode its output and writes encode
 * input with one charset, and the connector's state follows the process.
 */
package com.jetbrains.plugins.remotesdk.console

import com.intellij.ssh.process.SshShellProcess
import com.jediterm.terminal.TtyConnector
import java.io.InputStreamReader
import java.nio.charset.Charset

/** The terminal's connection to a remote shell: reads and writes its streams in [charset]. */
class JschProcessTtyConnector(private val process: SshShellProcess, private val charset: Charset) : TtyConnector {
  /**
   * One reader for the whole session keeps a partly read multibyte character buffered between
   * reads.
   */
  private val reader = InputStreamReader(process.inputStream, charset)

  override fun read(buf: CharArray, offset: Int, length: Int): Int = reader.read(buf, offset, length)

  override fun write(bytes: ByteArray) {
    process.outputStream.write(bytes)
    // Flushed at once, so each keystroke reaches the shell without waiting for a buffer to fill.
    process.outputStream.flush()
  }

  override fun write(string: String) = write(string.toByteArray(charset))

  override fun isConnected(): Boolean = process.isAlive

  override fun waitFor(): Int = process.waitFor()

  override fun close() = process.destroy()

  override fun getName(): String = "SSH"
}
