// Stand-in for the host's advanced settings, kept in memory; defaults are those declared in plugin.xml.
package com.intellij.openapi.options.advanced

import com.intellij.openapi.application.ApplicationManager

object AdvancedSettings {
  private val values = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
  @JvmStatic fun getBoolean(id: String): Boolean = values[id] ?: (ApplicationManager.getApplication().advancedSettingDefaults[id] == "true")
  @JvmStatic fun setBoolean(id: String, value: Boolean) {
    values[id] = value
  }
}
