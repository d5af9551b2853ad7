/*
 * Exercises SSH terminal sessions against a local SshTestServer, with one class instance sharing
 * the server, a project rooted at the server's root folder and one registered SSH configuration
 * named "term session". Most tests open a terminal through newWidget and then talk to the remote
 * shell through the answer extension, checking the shell's real output. Tests that switch on the
 * deployment-directory advanced setting or the remote-dev host system property turn them off again
 * in finally blocks, so later tests start from the defaults. The server is closed once, after all
 * tests, and each test has 60 seconds.
 */
package com.jetbrains.plugins.remotesdk.console

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteConnectionType
import com.intellij.remote.RemoteConnector
import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.remoteRun.terminal.backend.split.BackendSshTerminalCachingRunner
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.TtyConnector
import com.jetbrains.plugins.remotesdk.SshTestServer
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.dialogs
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import com.jetbrains.rdserver.terminal.BackendTerminalManager
import com.jetbrains.rdserver.terminal.BackendTtyConnector
import org.jetbrains.plugins.terminal.TerminalTabState
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.jetbrains.plugins.terminal.ui.OpenPredefinedTerminalActionProvider
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout
import java.net.ServerSocket
import java.nio.file.Files
import javax.swing.SwingUtilities

@Timeout(60)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TerminalJobsTest {
  /**
   * One server serves every test because of the PER_CLASS lifecycle; stop closes it after the last
   * test.
   */
  private val server = SshTestServer()
  /**
   * The project's base path is the server's root folder, so paths the tests create under
   * server.root are also inside the project.
   */
  private val project = Project("terminal", server.root.toString())
  /**
   * Password-authenticated configuration for the test server; its name "term session" is what the
   * title and action-text assertions expect, and !! makes class setup fail at once if registration
   * returns null.
   */
  private val config = SshConfigManager.getInstance(project)
    .register(false, "127.0.0.1", server.port.toString(), SshTestServer.USER, AuthType.PASSWORD, SshTestServer.PASSWORD, null, false, false, null, "term session")!!
  /**
   * Live list of the tool window's widgets; newWidget compares its size before and after an action
   * to detect the new terminal.
   */
  private val widgets = TerminalToolWindowManager.getInstance(project).widgets

  @AfterAll
  fun stop() = server.close()

  /**
   * Runs action synchronously on the event thread, then polls until the widget list grows,
   * returning the last widget. Each poll goes through invokeAndWait, so the size is checked only
   * after events queued by the action have run; there is no limit besides the class timeout.
   */
  private fun newWidget(action: () -> Unit): TerminalWidget {
    val before = widgets.size
    SwingUtilities.invokeAndWait(action)
    while (widgets.size == before) SwingUtilities.invokeAndWait { Thread.sleep(20) }
    return widgets.last()
  }

  /** Sends [command] to the remote shell and reads until [expected] comes back. */
  private fun TtyConnector.answer(command: String, expected: String): String {
    // The trailing newline makes the shell run the command.
    write("$command\n")
    val output = StringBuilder()
    val buffer = CharArray(1024)
    // read blocks until characters arrive and returns how many were read; a negative count means
    // the stream ended, and check then fails with the output so far as its message. The expected
    // text must differ from the echoed command: for "echo pre''defined" the echo holds
    // pre''defined, so only the shell's printed "predefined" ends the loop.
    while (expected !in output) output.appendRange(buffer, 0, read(buffer, 0, buffer.size).also { check(it >= 0) { output } })
    return output.toString()
  }

  /**
   * Builds an unsaved deployment server using the shared SSH config, with one publish mapping per
   * deploy path; callers add it to GroupedServersConfigManager only where the runner should find
   * it.
   */
  private fun server(rootFolder: String, vararg deployPaths: String) = WebServerConfig(WebServerConfig.getNextId()).also { server ->
    server.fileTransferConfig.sshConfig = config
    server.fileTransferConfig.rootFolder = rootFolder
    PublishConfig.getInstance(project).setPathMappings(server.id, deployPaths.map { path -> DeploymentPathMapping().also { it.deployPath = path } })
  }

  @Test
  fun `the registered action opens the saved connector's session in its deployment folder`() {
    // A folder name with a space checks that the session really starts in a directory whose path
    // contains a space.
    Files.createDirectories(server.root.resolve("dir with space"))
    // With root folder server.root and deploy path "/dir with space", the expected working
    // directory is server.root/dir with space.
    GroupedServersConfigManager.getInstance(project).addServer(server(server.root.toString(), "/dir with space"))
    AdvancedSettings.setBoolean("start.ssh.session.in.deployment.directory", true)
    // Selects the saved configuration by id, so the RunSshConsole action connects with it.
    SshConsoleOptionsProvider.getInstance(project).apply { connectionType = RemoteConnectionType.SSH_CONFIG; connectionId = config.id }
    val action = ActionManager.getInstance().getAction("RunSshConsole")!!
    // Data context that answers only the PROJECT key; noProject answers nothing.
    val event = AnActionEvent({ if (it == CommonDataKeys.PROJECT.name) project else null }, Presentation())
    val noProject = AnActionEvent({ null }, Presentation())
    try {
      // Both update calls run before actionPerformed; the assertions below check that only the
      // event with a project enables the action.
      val widget = newWidget { action.update(noProject); action.update(event); action.actionPerformed(event) }
      assertFalse(noProject.presentation.isEnabledAndVisible)
      assertTrue(event.presentation.isEnabledAndVisible)
      assertEquals("term session", widget.title)
      // "space\n" is the end of the pwd output, so reading stops after the directory line arrives.
      val output = widget.ttyConnector!!.answer("echo hel''lo; pwd", "space\n")
      // "hello" shows the shell joined the quoted halves, and the next line is the deployment
      // folder.
      assertTrue(output.contains("hello\n${server.root.resolve("dir with space")}\n"), output)
      widget.ttyConnector!!.close()
    }
    finally {
      // Turned off even on failure so the next tests see the default.
      AdvancedSettings.setBoolean("start.ssh.session.in.deployment.directory", false)
    }
  }

  @Test
  fun `tab title and working directory rules`() {
    // A runner built from plain credentials; with no connector its title is host:port.
    val runner = SshTerminalDirectRunner(project, config.copyToCredentials(), Charsets.UTF_8)
    assertEquals("127.0.0.1:${server.port}", runner.defaultTabTitle)
    // A connector of type NONE with a null id leaves the default title, as the next assertion
    // shows; the registered config below switches it to its name.
    runner.useConnectorPresentableName(object : RemoteConnector {
      override val type = RemoteConnectionType.NONE
      override val name = "none"
      override val id = null
    })
    assertEquals("127.0.0.1:${server.port}", runner.defaultTabTitle)
    runner.useConnectorPresentableName(config)
    assertEquals("term session", runner.defaultTabTitle)

    // A mapped server exists from here on, yet the assertions show that a null tab state, or an
    // empty one with the setting on, still gives no working directory.
    GroupedServersConfigManager.getInstance(project).addServer(server("/srv", "/app"))
    assertNull(runner.getCurrentWorkingDir(null))
    AdvancedSettings.setBoolean("start.ssh.session.in.deployment.directory", true)
    try {
      assertNull(runner.getCurrentWorkingDir(TerminalTabState()))
      // A directory saved in the tab state is returned as it is.
      assertEquals("/restored", runner.getCurrentWorkingDir(TerminalTabState().apply { myWorkingDirectory = "/restored" }))
    }
    finally {
      AdvancedSettings.setBoolean("start.ssh.session.in.deployment.directory", false)
    }
    val publishConfig = PublishConfig.getInstance(project)
    // Worked cases of the static rule: root "/var/www/" with "/app" gives "/var/www/app" without a
    // doubled slash; two mappings give the root "/var/www" without its trailing slash; root "/"
    // with no mappings gives "/".
    assertEquals(listOf("/var/www/app", "/var/www", "/"),
                 listOf(server("/var/www/", "/app"), server("/var/www/", "/a", "/b"), server("/")).map {
                   SshTerminalDirectRunner.getCurrentWorkingDir(publishConfig, it)
                 })
  }

  @Test
  fun `a failed connection shows the reason and opens no session`() {
    // Binding port 0 and closing the socket at once yields a local port where nothing listens, so
    // the connection is refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    val credentials = RemoteCredentialsHolder("127.0.0.1", closedPort, SshTestServer.USER)
    val before = widgets.size
    val shown = dialogs {
      RunSshConsoleAction.connectToSshUnderProgress(project, SshTerminalCachingRunner(project, credentials, Charsets.UTF_8), credentials, null)
      // An empty invokeAndWait returns only after events already queued, such as the error dialog,
      // have run, so the dialogs are shown before the text is checked.
      SwingUtilities.invokeAndWait {}
    }
    assertTrue(shown.contains("Connecting to 127.0.0.1:$closedPort: java.net.ConnectException: Connection refused"), shown)
    // A failed connection must not add a terminal widget.
    assertEquals(before, widgets.size)
  }

  @Test
  fun `predefined sessions are one action per connector, and none for a disposed project`() {
    // single() fails unless exactly one provider is registered.
    val provider = OpenPredefinedTerminalActionProvider.EP_NAME.extensionList.single()
    // The action is found by its text, which is the configuration's name.
    val action = provider.listOpenPredefinedTerminalActions(project).single { it.templatePresentation.text == "term session" }
    // The action is run with an empty data context, so it must not need one to open the session.
    val widget = newWidget { action.actionPerformed(AnActionEvent({ null }, Presentation())) }
    assertTrue(widget.ttyConnector!!.answer("echo pre''defined", "predefined\n").contains("predefined"))
    widget.ttyConnector!!.close()
    // A disposed project gives no actions at all.
    assertEquals(emptyList<Any>(), provider.listOpenPredefinedTerminalActions(Project("gone", null).apply { dispose() }))
  }

  @Test
  fun `on a remote-development host the runner binds its widget and wraps its connector`() {
    val factory = SshTerminalRunnerFactory.getInstance(project)
    val options = SshConsoleOptionsProvider.getInstance(project)
    // Without the system property, the factory returns exactly SshTerminalCachingRunner, not a
    // subclass.
    assertEquals(SshTerminalCachingRunner::class.java, factory.createRunner(options, config.copyToCredentials()).javaClass)
    // The property is set only around createRunner and cleared in finally; the later assertion
    // shows the runner keeps the backend type after it is cleared.
    System.setProperty("idea.remote.dev.host", "true")
    val runner = try {
      factory.createRunner(options, config.copyToCredentials())
    }
    finally {
      System.clearProperty("idea.remote.dev.host")
    }
    assertTrue(runner is BackendSshTerminalCachingRunner)
    // connect runs before createNewSession, in the same event-thread call.
    val widget = newWidget { runner.connect(); TerminalToolWindowManager.getInstance(project).createNewSession(runner, null, null) }
    assertTrue(widget.ttyConnector is BackendTtyConnector)
    // Exactly this widget, and no other, is bound on the backend terminal manager.
    assertEquals(listOf(widget), BackendTerminalManager.getInstance(project).boundWidgets)
    assertTrue(widget.ttyConnector!!.answer("echo back''end", "backend\n").contains("backend"))
    widget.ttyConnector!!.close()
  }
}
