// Stand-in for the host's Logger, on java.util.logging.
package com.intellij.openapi.diagnostic

class Logger(private val log: java.util.logging.Logger) {
  fun info(message: String) = log.info(message)
  fun info(message: String, t: Throwable) = log.log(java.util.logging.Level.INFO, message, t)
  fun warn(message: String) = log.warning(message)
  fun warn(t: Throwable) = log.log(java.util.logging.Level.WARNING, t.toString(), t)
  fun warn(message: String, t: Throwable) = log.log(java.util.logging.Level.WARNING, message, t)

  companion object {
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
