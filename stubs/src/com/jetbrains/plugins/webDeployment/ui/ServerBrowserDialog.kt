// Stand-in for the Deployment plug-in's remote browser: a dialog listing a server's folders over a live connection.
package com.jetbrains.plugins.webDeployment.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ssh.interaction.ConnectionOwnerFactory
import com.jetbrains.plugins.webDeployment.PublishUtils
import com.jetbrains.plugins.webDeployment.config.Deployable
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager
import org.apache.commons.vfs2.FileSystemException
import org.apache.commons.vfs2.FileType
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

class ServerBrowserDialog private constructor(
  parent: Component?, private val project: Project?, private val deployable: Deployable, title: String,
  private val foldersOnly: Boolean, private val origin: FileTransferConfig.Origin, initialPath: WebServerConfig.RemotePath?,
) : DialogWrapper(parent, true) {
  constructor(project: Project, deployable: Deployable, title: String, foldersOnly: Boolean, origin: FileTransferConfig.Origin,
              initialPath: WebServerConfig.RemotePath?) : this(null, project, deployable, title, foldersOnly, origin, initialPath)

  constructor(parent: Component, deployable: Deployable, title: String, foldersOnly: Boolean, origin: FileTransferConfig.Origin,
              initialPath: WebServerConfig.RemotePath?) : this(parent, null, deployable, title, foldersOnly, origin, initialPath)

  private val initial = initialPath?.path?.takeIf { it.isNotBlank() } ?: "/"
  private var current: String? = null // the folder listed, none until one is
  private var connection: RemoteConnection? = null
  val pathLabel = JLabel()
  val entries = JList(DefaultListModel<String>())

  init {
    this.title = title
    init()
  }

  override fun createCenterPanel(): JComponent {
    try {
      connection = RemoteConnectionManager.getInstance()
        .openConnection(ConnectionOwnerFactory.createConnectionOwnerWithDialogMessages(project, null), title, deployable, origin, null, null)
      list(initial)
    }
    catch (e: FileSystemException) {
      pathLabel.text = PublishUtils.getMessage(e, false)
    }
    entries.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2) entries.selectedValue?.let { list(child(it)) }
      }
    })
    return JPanel(BorderLayout()).apply {
      add(pathLabel, BorderLayout.NORTH)
      add(JScrollPane(entries), BorderLayout.CENTER)
    }
  }

  private fun child(name: String) =
    current!!.let { if (name == "..") it.substringBeforeLast('/').ifEmpty { "/" } else it.trimEnd('/') + "/" + name }

  /** Shows the folders (and files, unless folders only) of [path]. */
  fun list(path: String) {
    val folder = PublishUtils.findFile(connection ?: return, WebServerConfig.RemotePath(path), deployable)
    if (folder.type != FileType.FOLDER) return
    current = path
    pathLabel.text = path
    val model = entries.model as DefaultListModel<String>
    model.clear()
    if (path != "/") model.addElement("..")
    folder.children.filter { !foldersOnly || it.type == FileType.FOLDER }.map { it.name.baseName }.sorted().forEach { model.addElement(it) }
  }

  /** The selected entry, else the folder shown; null while no folder has been listed. */
  fun getPath(): WebServerConfig.RemotePath? = current?.let { WebServerConfig.RemotePath(entries.selectedValue?.let(::child) ?: it) }

  override fun doOKAction() {
    connection?.release()
    super.doOKAction()
  }
}
