// Stand-in for the host's settings: a Configurable is edited in a dialog.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogWrapper
import java.awt.Component
import javax.swing.JComponent

interface Configurable {
  fun getDisplayName(): String
  fun createComponent(): JComponent
  fun apply()
}

class ShowSettingsUtil {
  fun editConfigurable(parent: Component?, configurable: Configurable): Boolean {
    val dialog = object : DialogWrapper(parent, true) {
      init {
        title = configurable.getDisplayName()
        init()
      }
      override fun createCenterPanel(): JComponent = configurable.createComponent()
    }
    return dialog.showAndGet().also { if (it) configurable.apply() }
  }

  companion object {
    @JvmStatic fun getInstance() = ShowSettingsUtil()
  }
}
