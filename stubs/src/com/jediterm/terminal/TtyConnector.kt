// Stand-in for the terminal emulator's connection to a process.
package com.jediterm.terminal

interface TtyConnector {
  @Throws(java.io.IOException::class) fun read(buf: CharArray, offset: Int, length: Int): Int
  @Throws(java.io.IOException::class) fun write(bytes: ByteArray)
  @Throws(java.io.IOException::class) fun write(string: String)
  fun isConnected(): Boolean
  fun waitFor(): Int
  fun close()
  fun getName(): String
}
