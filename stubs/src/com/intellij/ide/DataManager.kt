// Stand-in for the host's DataManager: data is looked up in the client properties of a component and its parents.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import javax.swing.JComponent

class DataManager {
  fun getDataContext(component: Component?): DataContext = DataContext { id ->
    generateSequence(component) { it.parent }.filterIsInstance<JComponent>().firstNotNullOfOrNull { it.getClientProperty(id) }
  }

  companion object {
    @JvmStatic fun getInstance() = DataManager()
  }
}
