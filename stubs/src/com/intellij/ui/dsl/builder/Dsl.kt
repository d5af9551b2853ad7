// Stand-in for the host's Kotlin UI DSL: rows of real Swing components whose bindings apply and reset for real.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.ActionListener
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

enum class AlignX { LEFT, FILL }
enum class LabelPosition { LEFT, TOP }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }

class Panel(private val dialogPanel: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val rowPanel = JPanel(FlowLayout(FlowLayout.LEFT))
    label?.let { rowPanel.add(JLabel(it)) }
    dialogPanel.add(rowPanel)
    return Row(dialogPanel, rowPanel).apply(init)
  }
}

class Row(internal val dialogPanel: DialogPanel, private val rowPanel: JPanel) {
  fun <T : JComponent> cell(component: T): Cell<T> = Cell(this, component).also { rowPanel.add(component) }
  fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  fun checkBox(text: String): Cell<JCheckBox> = cell(JCheckBox(text))
  fun comment(text: String, action: ActionListener): Cell<JLabel> =
    cell(JLabel("<html>$text</html>")).applyToComponent {
      addMouseListener(object : java.awt.event.MouseAdapter() {
        override fun mouseClicked(e: java.awt.event.MouseEvent?) = action.actionPerformed(null)
      })
    }
  fun placeholder(): Placeholder = Placeholder(dialogPanel).also { rowPanel.add(it.holder) }
}

open class Cell<T : JComponent>(internal val row: Row, val component: T) {
  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }
  /**
   * The position is ignored and the label goes first in the row, while the platform's UI DSL puts
   * a TOP label above the cell.
   */
  fun label(text: String, position: LabelPosition): Cell<T> = apply { component.parent?.add(JLabel(text), 0) }
  /**
   * Alignment is ignored here, while in the platform's UI DSL AlignX.FILL stretches the cell
   * across its column.
   */
  fun align(align: AlignX): Cell<T> = this
  fun comment(text: String): Cell<T> = apply { component.parent?.add(JLabel("<html><small>$text</small></html>")) }

  internal fun bind(apply: () -> Unit, reset: () -> Unit): Cell<T> = apply {
    row.dialogPanel.appliers.add(apply)
    row.dialogPanel.resetters.add(reset)
    reset()
  }
}

/** A panel of the UI DSL placed here joins its bindings to the enclosing panel's apply and reset. */
class Placeholder internal constructor(parent: DialogPanel) {
  internal val holder = JPanel(BorderLayout())
  var component: JComponent? = null
    set(value) {
      field = value
      holder.removeAll()
      value?.let { holder.add(it) }
      holder.revalidate()
    }

  init {
    parent.appliers.add { (component as? DialogPanel)?.apply() }
    parent.resetters.add { (component as? DialogPanel)?.reset() }
  }

  fun align(align: AlignX): Placeholder = this
}

@JvmName("bindTextComponent")
fun <T : JTextComponent> Cell<T>.bindText(property: KMutableProperty0<String>): Cell<T> =
  bind({ property.set(component.text) }, { component.text = property.get() })

fun Cell<TextFieldWithBrowseButton>.bindText(property: KMutableProperty0<String>): Cell<TextFieldWithBrowseButton> =
  bind({ property.set(component.text) }, { component.text = property.get() })

fun Cell<JTextField>.bindIntText(property: KMutableProperty0<Int>): Cell<JTextField> =
  bind({ property.set(component.text.trim().toInt()) }, { component.text = property.get().toString() })

fun Cell<JCheckBox>.bindSelected(property: KMutableProperty0<Boolean>): Cell<JCheckBox> =
  bind({ property.set(component.isSelected) }, { component.isSelected = property.get() })
