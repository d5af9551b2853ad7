// Stand-in for the host IDE's start: loads the plug-in, opens a project on a folder, registers an SSH configuration
// from ssh://user:password@host:port and performs the SSH session action, joining the session to this console;
// or, with `target <type id> <project folder> [Vagrant folder]`, creates a run target of that type and uploads the folder to it.
@file:JvmName("Main")

package com.intellij.idea

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.execution.target.TargetEnvironmentWizard
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.plugins.remotesdk.target.vagrant.VagrantEnvironmentConfiguration
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import java.io.File
import java.net.URI
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  require(args.isNotEmpty()) { "usage: ssh://user:password@host:port [project folder], or target <type id> <project folder> [Vagrant folder]" }
  if (args[0] == "target") runTarget(args[1], File(args[2]).absoluteFile, args.getOrNull(3))
  val uri = URI(args[0])
  val (user, password) = uri.userInfo.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
  val folder = File(args.getOrElse(1) { "." }).absoluteFile
  val project = Project(folder.name, folder.path)
  SshConfigManager.getInstance(project).register(false, uri.host, (if (uri.port > 0) uri.port else 22).toString(), user,
                                                 AuthType.PASSWORD, password, null, false, false, null, null)

  val action = ActionManager.getInstance().getAction("RunSshConsole") ?: error("RunSshConsole is not registered")
  SwingUtilities.invokeAndWait {
    val event = AnActionEvent({ if (it == CommonDataKeys.PROJECT.name) project else null }, Presentation())
    action.update(event)
    if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
  }

  val widgets = TerminalToolWindowManager.getInstance(project).widgets
  val deadline = System.currentTimeMillis() + 30_000
  while (widgets.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
  val connector = widgets.firstOrNull()?.ttyConnector ?: exitProcess(1)
  thread(isDaemon = true) {
    val buffer = CharArray(1024)
    while (true) {
      val count = connector.read(buffer, 0, buffer.size)
      if (count < 0) break
      print(String(buffer, 0, count))
      System.out.flush()
    }
  }
  thread(isDaemon = true) {
    val buffer = ByteArray(1024)
    while (true) {
      val count = System.`in`.read(buffer)
      if (count < 0) break
      connector.write(buffer.copyOf(count))
    }
    connector.close()
  }
  exitProcess(connector.waitFor())
}

/** Plays the host for a run target: one of the type is made (its wizard, or the Vagrant folder), then a run's request uploads [folder]. */
@Suppress("UNCHECKED_CAST")
private fun runTarget(typeId: String, folder: File, vagrantFolder: String?): Nothing {
  val project = Project(folder.name, folder.path)
  val type = TargetEnvironmentType.EXTENSION_NAME.extensionList.single { it.id == typeId } as TargetEnvironmentType<TargetEnvironmentConfiguration>
  val config = type.createDefaultConfig()
  (config as? VagrantEnvironmentConfiguration)?.vagrantFolder = vagrantFolder
  var finished = true
  type.createStepsForNewWizard(project, config, null)?.let { SwingUtilities.invokeAndWait { finished = TargetEnvironmentWizard(project, it).showAndGet() } }
  if (!finished) exitProcess(1)
  val request = type.createEnvironmentRequest(project, config)
  val root = TargetEnvironment.UploadRoot(folder.toPath(), TargetEnvironment.TargetPath.Temporary())
  (request.uploadVolumes as MutableSet<TargetEnvironment.UploadRoot>) += root
  val environment = request.prepareEnvironment(object : TargetProgressIndicator {
    override fun addSystemLine(message: String) = println(message)
    override fun isCanceled() = false
  })
  println("${type.displayName}: $folder is at ${environment.uploadVolumes.getValue(root).targetRoot}")
  exitProcess(0)
}
