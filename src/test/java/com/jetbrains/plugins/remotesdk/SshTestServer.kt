package com.jetbrains.plugins.remotesdk

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.remote.RemoteCredentialsHolder
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellCommandFactory
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/**
 * An SSH and SFTP server on 127.0.0.1 for the tests: user "tester", password "secret" or any key. Its home, where commands
 * run, is the tests' working folder; [root] is a fresh folder for each server.
 */
class SshTestServer : AutoCloseable {
  val home: Path = Path.of("").toAbsolutePath()
  /**
   * Under home, so remote paths created in tests stay below the folder commands run in.
   */
  val root: Path = Files.createTempDirectory(home, "root")
  private val server = SshServer.setUpDefaultServer().apply {
    host = "127.0.0.1"
    // Port 0 lets the system pick a free port; port reads it back after start.
    port = 0
    // The temp file is deleted so the provider generates a new host key at that path.
    keyPairProvider = SimpleGeneratorHostKeyProvider(Files.createTempFile("host", ".key").also { Files.delete(it) })
    setPasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
    // Any public key is accepted, so key-pair logins need no matching key.
    publickeyAuthenticator = AcceptAllPublickeyAuthenticator.INSTANCE
    subsystemFactories = listOf(SftpSubsystemFactory())
    shellFactory = ProcessShellFactory("/bin/sh", "/bin/sh", "-i")
    commandFactory = ProcessShellCommandFactory.INSTANCE
    start()
  }
  val port: Int get() = server.port
  val sessions: Int get() = server.activeSessions.size

  fun credentials(password: String = PASSWORD) = RemoteCredentialsHolder("127.0.0.1", port, USER, password)

  override fun close() = server.stop(true)

  companion object {
    const val USER = "tester"
    const val PASSWORD = "secret"

    /** What [action] printed to stderr, where the message dialogs print. */
    fun dialogs(action: () -> Unit): String {
      val buffer = ByteArrayOutputStream()
      val previous = System.err
      // Auto-flush, so everything printed reaches the buffer before it is read.
      System.setErr(PrintStream(buffer, true))
      try {
        action()
      }
      finally {
        // Restored even when the action throws, so later output is not swallowed.
        System.setErr(previous)
      }
      return buffer.toString()
    }

    /** Answers the next dialog that shows: [answer] runs on the EDT with its window. */
    fun onDialog(answer: (JDialog) -> Unit) = thread(isDaemon = true) {
      var dialog: JDialog? = null
      // Polls every 50 ms for the first showing dialog.
      while (dialog == null) {
        Thread.sleep(50)
        dialog = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing }
      }
      // Gives the dialog time to fill its lists before the answer runs.
      Thread.sleep(300)
      SwingUtilities.invokeAndWait {
        try {
          answer(dialog)
        }
        catch (e: Throwable) {
          // A failing answer still disposes the dialog, so the test waiting on it does not hang.
          e.printStackTrace()
          dialog.dispose()
        }
      }
    }

    // The component itself, then its children depth-first.
    fun Component.all(): List<Component> = listOf(this) + (this as? Container)?.components.orEmpty().flatMap { it.all() }

    inline fun <reified T : Component> Component.find(): List<T> = all().filterIsInstance<T>()

    /** The run-target type of this configuration, looked up by its id as the host does. */
    @Suppress("UNCHECKED_CAST")
    fun <C : TargetEnvironmentConfiguration> C.type() =
      TargetEnvironmentType.EXTENSION_NAME.extensionList.single { it.id == typeId } as TargetEnvironmentType<C>

    // Clicks the first button with exactly this text, and throws NoSuchElementException if there
    // is none.
    fun JDialog.click(text: String) = find<AbstractButton>().first { it.text == text }.doClick()
  }
}
