// Stand-in for the host's execution API: command lines, process output, exceptions, quoting and platforms.
package com.intellij.execution

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class ExecutionExceptionWithAttachments(message: String?, stdout: String?, stderr: String?) : ExecutionException(message) {
  val stdout: String = stdout.orEmpty()
  val stderr: String = stderr.orEmpty()
}

object CommandLineUtil {
  private val SAFE = Regex("[A-Za-z0-9_@%+=:,./-]+")

  @JvmStatic fun posixQuote(argument: String): String =
    if (SAFE.matches(argument)) argument else "'" + argument.replace("'", "'\"'\"'") + "'"
}

enum class Platform(@JvmField val fileSeparator: Char) { UNIX('/'), WINDOWS('\\') }
