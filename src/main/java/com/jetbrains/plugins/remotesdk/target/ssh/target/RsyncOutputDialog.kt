/*
 * Modal dialog that shows rsync's output read-only under a connection-error label, with an OK
 * button and a Help button only when help is set up.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JTextArea

internal class RsyncOutputDialog(project: Project?, private val rsyncOutput: String?) : DialogWrapper(project, true) {

  init {
    title = RemoteSdkBundle.message("ssh.target.rsync.error.dialog.title")
    // init() builds the panel, so it has to come after the title is set.
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    row {
      val rsyncOutputTextArea = JTextArea()

      val label = RemoteSdkBundle.message("ssh.target.label.connection.error.has.occurred")
      cell(rsyncOutputTextArea)
        .applyToComponent {
          isEditable = false
          rsyncOutput?.let { text = it }
        }
        .label(label, LabelPosition.TOP)
    }
  }

  override fun createActions(): Array<Action> {
    val helpAction = helpAction
    // Help is offered only when the help action is overridden or a help id is set; otherwise the
    // dialog shows OK alone.
    return if (helpAction === myHelpAction && helpId == null) {
      arrayOf(okAction)
    }
    else {
      arrayOf(okAction, helpAction)
    }
  }
}
