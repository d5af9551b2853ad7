// Stand-in for the host's GeneralCommandLine.
package com.intellij.execution.configurations

import com.intellij.execution.CommandLineUtil

class GeneralCommandLine(vararg command: String) {
  val commandLineList: List<String> = command.toList()
  val commandLineString: String get() = commandLineList.joinToString(" ") { CommandLineUtil.posixQuote(it) }
}
