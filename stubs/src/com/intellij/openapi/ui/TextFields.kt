// Stand-in for the host's text field with a browse button, TextComponentAccessor and DialogPanel.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.border.Border

class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
  val textField = JTextField(30)
  val button = JButton("...")

  init {
    add(textField, BorderLayout.CENTER)
    add(button, BorderLayout.EAST)
  }

  var text: String
    get() = textField.text
    set(value) {
      textField.text = value
    }

  fun addActionListener(listener: ActionListener) = button.addActionListener(listener)
}

interface TextComponentAccessor<T> {
  fun getText(component: T): String
  fun setText(component: T, text: String)

  companion object {
    @JvmField val TEXT_FIELD_WHOLE_TEXT: TextComponentAccessor<JTextField> = object : TextComponentAccessor<JTextField> {
      override fun getText(component: JTextField): String = component.text
      override fun setText(component: JTextField, text: String) {
        component.text = text
      }
    }
  }
}

/** A panel of the UI DSL: apply() writes the bound fields to their properties, reset() reads them back. */
class DialogPanel : JPanel() {
  internal val appliers = mutableListOf<() -> Unit>()
  internal val resetters = mutableListOf<() -> Unit>()

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  fun apply() = appliers.forEach { it() }
  fun reset() = resetters.forEach { it() }
  fun withBorder(border: Border): DialogPanel = apply { this.border = border }
}
