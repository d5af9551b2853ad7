/*
 * Checks RemoteSdkUtil's connection jobs against a local SSH server. The tests cover connection
 * tests with and without dialogs, creation of the helpers directory, output of remote commands,
 * deployment servers built from credentials, credentials stored as SSH configurations,
 * classification of credentials types, and the error dialog. A single server and project are
 * shared by all tests, and the server is stopped after the last one. Dialog text is captured from
 * stderr through SshTestServer.dialogs.
 */
package com.jetbrains.plugins.remotesdk

import com.intellij.execution.ExecutionExceptionWithAttachments
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.remote.PresentableId
import com.intellij.remote.RemoteCredentialException
import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.remote.RemoteSdkAdditionalData
import com.intellij.remote.RemoteSdkException
import com.intellij.remote.SshConfigCredentialsHolder
import com.intellij.remote.ext.CredentialsLanguageContribution
import com.intellij.remote.ui.RemoteSdkEditorForm
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.dialogs
import com.jetbrains.plugins.webDeployment.config.AccessType
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import org.apache.commons.vfs2.FileSystemException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.SwingUtilities

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConnectionJobsTest {
  private val server = SshTestServer()
  /**
   * The project's base path is the server's fresh root folder.
   */
  private val project = Project("connections", server.root.toString())

  @AfterAll
  fun stop() = server.close()

  /**
   * By default the interpreter is /bin/sh, which exists on the test host, and the helpers path is
   * the relative name .helpers. The connection uses plain SSH credentials with the correct
   * password.
   */
  private fun sdk(interpreter: String = "/bin/sh") = RemoteSdkAdditionalData(interpreter, ".helpers").apply {
    setCredentials(SshCredentialsType.getInstance(), server.credentials())
  }

  /**
   * Registers a password configuration for the test server under the given name; `!!` fails the
   * test at once if registration gives null.
   */
  private fun register(name: String) = SshConfigManager.getInstance(project)
    .register(false, "127.0.0.1", server.port.toString(), SshTestServer.USER, AuthType.PASSWORD, SshTestServer.PASSWORD, null, false, false, null, name)!!

  @Test
  fun `connection test succeeds with the right password and fails with a wrong one, off and on the EDT`() {
    // The session count taken here is compared at the end.
    val sessions = server.sessions
    assertTrue(RemoteSdkUtil.testConnection(null, server.credentials()))
    assertFalse(RemoteSdkUtil.testConnection(null, server.credentials("wrong")))
    // This is the variant with a time limit.
    assertTrue(RemoteSdkUtil.testConnection(null, server.credentials(), 5, TimeUnit.SECONDS))
    var onEdt = listOf<Boolean>()
    // The same checks run on the event dispatch thread, and their results are carried out through
    // the list.
    SwingUtilities.invokeAndWait {
      onEdt = listOf(RemoteSdkUtil.testConnection(null, server.credentials()), RemoteSdkUtil.testConnection(null, server.credentials("wrong")))
    }
    assertEquals(listOf(true, false), onEdt)
    // The half-second pause lets the server close finished sessions, so equal counts show that no
    // connection test left a session open.
    Thread.sleep(500)
    assertEquals(sessions, server.sessions)
  }

  @Test
  fun `connection test dialogs name the host and the reason, and invalid credentials are not tried`() {
    val panel = JPanel()
    val shown = dialogs {
      // The true flag makes each call show its result in a dialog tied to the panel.
      assertTrue(RemoteSdkUtil.testConnection(panel, server.credentials(), true))
      assertFalse(RemoteSdkUtil.testConnection(panel, server.credentials("wrong"), sdk(), true))
      // An empty host and an out-of-range port are rejected with their own message, without a
      // connection attempt.
      assertFalse(RemoteSdkUtil.testConnection(panel, RemoteCredentialsHolder("", server.port, "tester"), true))
      assertFalse(RemoteSdkUtil.testConnection(panel, RemoteCredentialsHolder("127.0.0.1", 70000, "tester"), sdk(), true))
      assertFalse(RemoteSdkUtil.testConnection(panel, null, true))
      // Running an empty task on the event dispatch thread first lets queued dialogs print before
      // stderr is restored.
      SwingUtilities.invokeAndWait {}
    }
    assertTrue(shown.contains("Test SFTP Connection: Successfully connected to 127.0.0.1"), shown)
    assertTrue(shown.contains("Test SFTP Connection: Failed to connect to 127.0.0.1: Auth fail"), shown)
    assertTrue(shown.contains("Failed to connect to : Host is empty"), shown)
    assertTrue(shown.contains("Failed to connect to 127.0.0.1: Port 70000 is invalid"), shown)
  }

  @Test
  fun `helpers directory is created under the remote home and reported to the callback`() {
    val sdk = sdk()
    val updated = mutableListOf<String?>()
    // The relative name .helpers is resolved under the remote home, and the callback receives the
    // SDK with that absolute path.
    assertTrue(RemoteSdkUtil.testConnectionAndCreateHelpersPath(project, server.credentials(), sdk, "Test") { updated += it.helpersPath })
    assertEquals(listOf(server.home.resolve(".helpers").toString()), updated)
    assertTrue(Files.isDirectory(server.home.resolve(".helpers")))
    // The directory already exists, so the same path comes back unchanged.
    assertEquals(server.home.resolve(".helpers").toString(),
                 RemoteSdkUtil.testConnectionAndEnsureHelpersPath(project, server.credentials(), null, ".helpers"))
  }

  @Test
  fun `helpers directory rules - suffix past plain files, missing interpreter, missing configured path`() {
    // Because .taken and .taken_1 are plain files, the path skips ahead to the first free suffix,
    // .taken_2.
    Files.writeString(server.home.resolve(".taken"), "")
    Files.writeString(server.home.resolve(".taken_1"), "")
    assertEquals(server.home.resolve(".taken_2").toString(),
                 RemoteSdkUtil.testConnectionAndEnsureHelpersPath(project, server.credentials(), "", ".taken"))

    // An interpreter path that is missing, or that is a directory like /tmp, gives the same
    // "doesn't exist" message.
    val missing = assertThrows<FileSystemException> { RemoteSdkUtil.testConnectionAndCreateHelpersPath(project, server.credentials(), sdk("/no/python"), "T") {} }
    assertEquals("Interpreter '/no/python' doesn't exist on remote server", missing.message)
    val directory = assertThrows<FileSystemException> { RemoteSdkUtil.testConnectionAndCreateHelpersPath(project, server.credentials(), sdk("/tmp"), "T") {} }
    assertEquals("Interpreter '/tmp' doesn't exist on remote server", directory.message)
    val configured = sdk().apply { helpersPath = "/no/helpers" }
    val error = assertThrows<FileSystemException> { RemoteSdkUtil.testConnectionAndCreateHelpersPath(project, server.credentials(), configured, "T") {} }
    // For a configured helpers path that is missing, the message sits on the cause, not on the
    // thrown exception.
    assertEquals("Directory '/no/helpers' doesn't exist on remote server", error.cause?.message)
  }

  @Test
  fun `remote command gives its output and exit code, an unreachable host the reason`() {
    val output = RemoteSdkUtil.getProcessOutput(project, server.credentials(), GeneralCommandLine("sh", "-c", "echo out; echo err >&2; exit 3"))
    // Stdout and stderr keep their trailing newlines, and the exit code 3 passes through.
    assertEquals(listOf("out\n", "err\n", 3), listOf(output.stdout, output.stderr, output.exitCode))
    // Binding to port 0 picks a free port, which is closed again at once, so connecting to it is
    // refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    val error = assertThrows<RemoteSdkException> {
      RemoteSdkUtil.getProcessOutput(project, RemoteCredentialsHolder("127.0.0.1", closedPort, "tester"), GeneralCommandLine("true"))
    }
    assertTrue(error.message!!.contains("Connection refused"), error.message)
  }

  @Test
  fun `deployment server from password, key and OpenSSH credentials, and the server and configuration lists`() {
    fun server(credentials: RemoteCredentialsHolder) = WebServerConfig(WebServerConfig.getNextId()).also { RemoteSdkUtil.createFromRemoteCredentials(it, credentials) }
    val password = server(RemoteCredentialsHolder("h", 2200, "u", password = "p")).fileTransferConfig
    // A password login is copied with its password, kept in memory only.
    assertEquals(listOf("h", 2200, "u", "p", true), listOf(password.host, password.port, password.userName, password.password, password.isPasswordMemoryOnly))
    val key = server(RemoteCredentialsHolder("h", 22, "u", passphrase = "pp", authType = AuthType.KEY_PAIR, privateKeyFile = "/k", isStorePassphrase = true)).fileTransferConfig
    // For a key pair, the passphrase goes into the password field and is stored because
    // isStorePassphrase is true; the access type is SFTP.
    assertEquals(listOf("pp", false, "/k", AccessType.SFTP), listOf(key.password, key.isPasswordMemoryOnly, key.privateKeyFile, key.accessType))
    val openSsh = server(RemoteCredentialsHolder("h", 22, "u", password = "p", authType = AuthType.OPEN_SSH)).fileTransferConfig
    // OpenSSH authentication copies no password.
    assertEquals(listOf(null, true), listOf(openSsh.password, openSsh.isPasswordMemoryOnly))

    val sftp = server(RemoteCredentialsHolder("h", 22, "u"))
    val ftp = server(RemoteCredentialsHolder("h", 22, "u")).apply { fileTransferConfig.accessType = AccessType.FTP }
    GroupedServersConfigManager.getInstance(project).apply { addServer(sftp); addServer(ftp) }
    // The FTP server is left out, so only the SFTP one is listed.
    assertEquals(listOf(sftp), RemoteSdkUtil.getSftpServerList(project))
    val config = register("listed")
    assertTrue(RemoteSdkUtil.getSshConfigList(project).contains(config))
  }

  @Test
  fun `SSH configuration credentials resolve the holder's id, and name-only ids are loaded`() {
    val type = SshConfigCredentialsType.getInstance()
    val config = register("resolved")
    val holder = SshConfigCredentialsHolder().apply { sshId = config.createPresentableId() }
    // The configuration is resolved through the holder's id and gives credentials equal to the
    // server's.
    assertEquals(server.credentials(), SshConfigCredentialsType.createRemoteCredentials(project, holder))

    val byName = SshConfigCredentialsHolder().apply { sshId = PresentableId(null, "resolved") }
    val stale = SshConfigCredentialsHolder().apply { sshId = PresentableId(config.id, "old name") }
    // A name-only reference gets its id filled in, and a reference with an outdated name gets the
    // current name from its id.
    RemoteSdkUtil.fullyLoadCredentials(RemoteSdkAdditionalData("/bin/sh").apply { setCredentials(type, byName) }, project)
    RemoteSdkUtil.updateSshConfigData(RemoteSdkAdditionalData("/bin/sh").apply { setCredentials(type, stale) }, SshConfigManager.getInstance(project))
    assertEquals(config.id, byName.sshId!!.id)
    assertEquals("resolved", stale.sshId!!.name)

    val editor = type.createEditor(project, object : CredentialsLanguageContribution {}, object : RemoteSdkEditorForm {})
    val combo = editor.getMainPanel().components.filterIsInstance<JComboBox<*>>().single()
    combo.selectedItem = config
    // Choosing a configuration in the editor's single combo box saves its id into the holder.
    SshConfigCredentialsHolder().also { editor.saveCredentials(it) }.let { assertEquals(config.id, it.sshId!!.id) }
  }

  @Test
  fun `SSH configuration credentials fail without an id or for an unknown one`() {
    val none = assertThrows<RemoteCredentialException> { SshConfigCredentialsType.createRemoteCredentials(project, SshConfigCredentialsHolder()) }
    assertEquals("SSH configuration is not provided", none.message)
    val holder = SshConfigCredentialsHolder().apply { sshId = PresentableId("gone", "gone config") }
    val unknown = assertThrows<RemoteCredentialException> { SshConfigCredentialsType.createRemoteCredentials(project, holder) }
    assertEquals("Can't get remote credentials for SSH configuration gone config", unknown.message)
  }

  @Test
  fun `credentials types are the four registered ones`() {
    // SshConfigCredentialsType is registered exactly once as an extension.
    assertSame(SshConfigCredentialsType.getInstance(), com.intellij.remote.CredentialsType.EP_NAME.extensionList.single { it is SshConfigCredentialsType })
    for (type in listOf(SshCredentialsType.getInstance(), SshConfigCredentialsType.getInstance(), WebDeploymentCredentialsType.getInstance())) {
      assertTrue(RemoteSdkUtil.isSshCredentialType(type) && RemoteSdkUtil.isSshOrVagrantCredentialType(type))
    }
    // Vagrant counts only in the wider SSH-or-Vagrant check, and null counts in neither.
    assertFalse(RemoteSdkUtil.isSshCredentialType(VagrantCredentialsType.getInstance()))
    assertTrue(RemoteSdkUtil.isSshOrVagrantCredentialType(VagrantCredentialsType.getInstance()))
    assertFalse(RemoteSdkUtil.isSshOrVagrantCredentialType(null))
  }

  @Test
  fun `error dialog shows a process's stderr and stdout as details, else the plain message`() {
    val shown = dialogs {
      RemoteSdkUtil.showErrorDialog(project, ExecutionExceptionWithAttachments("Run failed", "the output", "the error"), "Remote")
      RemoteSdkUtil.showErrorDialog(project, ExecutionExceptionWithAttachments("Nothing printed", " ", ""), "Remote")
    }
    // Each dialog prints as "title: message". When stderr or stdout is not blank, it follows as
    // the details, with stderr first and a blank line before stdout.
    assertEquals("Remote: Run failed\nthe error\n\nthe output\nRemote: Nothing printed\n", shown)
  }
}
