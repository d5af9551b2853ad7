// Stand-in for the host's DialogWrapper: a modal JDialog holding the center panel and the actions as buttons.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

abstract class DialogWrapper(private val parent: Component?, @Suppress("UNUSED_PARAMETER") canBeParent: Boolean) {
  constructor(project: Project?, canBeParent: Boolean) : this(null as Component?, canBeParent)

  var title: String = ""
  var exitCode: Int = CANCEL_EXIT_CODE
    private set
  var window: JDialog? = null
    private set
  protected val myOKAction: Action = object : AbstractAction("OK") {
    override fun actionPerformed(e: ActionEvent?) = doOKAction()
  }
  protected val myCancelAction: Action = object : AbstractAction("Cancel") {
    override fun actionPerformed(e: ActionEvent?) = close(CANCEL_EXIT_CODE)
  }
  @JvmField protected val myHelpAction: Action = object : AbstractAction("Help") {
    override fun actionPerformed(e: ActionEvent?) {}
  }
  private var centerPanel: JComponent? = null

  open val helpId: String? get() = null
  open val okAction: Action get() = myOKAction
  open val helpAction: Action get() = myHelpAction
  protected abstract fun createCenterPanel(): JComponent?
  protected open fun createActions(): Array<Action> = arrayOf(okAction, myCancelAction)

  protected fun init() {
    centerPanel = createCenterPanel()
  }

  val actions: Array<Action> get() = createActions()

  protected open fun doOKAction() = close(OK_EXIT_CODE)

  fun close(code: Int) {
    exitCode = code
    window?.dispose()
  }

  val isOK: Boolean get() = exitCode == OK_EXIT_CODE

  /** Without a display the dialog is built but not shown, and it answers Cancel. */
  fun show() {
    if (java.awt.GraphicsEnvironment.isHeadless()) {
      System.err.println("$title: ${centerPanel?.let { texts(it) }.orEmpty()}")
      return
    }
    val dialog = JDialog(parent?.let { SwingUtilities.getWindowAncestor(it) }, title, java.awt.Dialog.ModalityType.APPLICATION_MODAL)
    window = dialog
    dialog.contentPane.add(centerPanel ?: JPanel(), BorderLayout.CENTER)
    dialog.contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { actions.forEach { add(JButton(it)) } }, BorderLayout.SOUTH)
    dialog.pack()
    dialog.setLocationRelativeTo(parent)
    dialog.isVisible = true
  }

  private fun texts(component: java.awt.Component): String = when (component) {
    is javax.swing.text.JTextComponent -> component.text
    is javax.swing.JLabel -> component.text
    is java.awt.Container -> component.components.joinToString(" ") { texts(it) }.trim()
    else -> ""
  }

  fun showAndGet(): Boolean {
    show()
    return isOK
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}
