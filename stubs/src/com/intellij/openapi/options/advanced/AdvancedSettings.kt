// Stand-in for the host's advanced settings, kept in memory.
package com.intellij.openapi.options.advanced

object AdvancedSettings {
  private val values = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
  @JvmStatic fun getBoolean(id: String): Boolean = values[id] ?: false
  @JvmStatic fun setBoolean(id: String, value: Boolean) {
    values[id] = value
  }
}
