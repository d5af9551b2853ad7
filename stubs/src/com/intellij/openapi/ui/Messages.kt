// Stand-in for the host's message dialogs: each prints `title: message` to stderr and returns the default answer.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.Icon
import javax.swing.UIManager

object Messages {
  private fun print(title: String?, message: String?) = System.err.println("$title: $message")

  /**
   * Prints to stderr, where the IntelliJ Platform shows a modal message dialog.
   */
  @JvmStatic fun showInfoMessage(component: Component?, message: String, title: String) = print(title, message)
  @JvmStatic fun showErrorDialog(component: Component?, message: String?, title: String) = print(title, message)
  @JvmStatic fun showErrorDialog(project: Project?, message: String?, title: String) = print(title, message)
  @JvmStatic fun showErrorDialog(message: String?, title: String) = print(title, message)

  @JvmStatic fun showDialog(project: Project?, message: String, title: String, moreInfo: String?, options: Array<String>,
                            defaultOptionIndex: Int, focusedOptionIndex: Int, icon: Icon?): Int {
    print(title, if (moreInfo == null) message else "$message\n$moreInfo")
    // Returns the default index; the platform returns the user's chosen button.
    return defaultOptionIndex
  }

  /** A chooser answers with its initial choice. */
  @JvmStatic fun showEditableChooseDialog(message: String, title: String, values: Array<String>, initialValue: String?): String? {
    print(title, "$message ${values.toList()}: $initialValue")
    return initialValue
  }

  @JvmStatic fun getOkButton(): String = "OK"
  @JvmStatic fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")
}
