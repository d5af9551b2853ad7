/*
 * Checks the upload of language helpers to an SDK's helpers path, and the remote file browsers,
 * against a local SSH server. A local temporary folder is the source of the helpers, and
 * HelpersTransfer runs RemoteTransfer with the transfer configuration RemoteSdkUtil builds for an
 * SDK. Browser tests call onDialog before the call that opens the modal dialog. Its background
 * thread waits for the dialog and then drives the list and buttons on the event dispatch thread.
 */
package com.jetbrains.plugins.remotesdk

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteSdkAdditionalData
import com.intellij.remote.SshConfigCredentialsHolder
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ssh.ui.unified.SshUiData
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.click
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.dialogs
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.find
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.onDialog
import com.jetbrains.plugins.remotesdk.target.ssh.target.handleSshTargetTypeBrowsing
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * One instance serves all tests, so they share the server, the project and the local folder.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HelpersAndBrowserTest {
  private val server = SshTestServer()
  private val project = Project("helpers", server.root.toString())
  /**
   * The .git folder lets the tests check that it is not copied.
   */
  private val local = Files.createTempDirectory("helpers").also {
    Files.createDirectories(it.resolve("pkg"))
    Files.createDirectories(it.resolve(".git"))
    Files.writeString(it.resolve("a.py"), "a")
    Files.writeString(it.resolve("pkg/b.py"), "b")
    Files.writeString(it.resolve(".git/config"), "")
  }

  @AfterAll
  fun stop() = server.close()

  /** A language plug-in's transfer of its helpers to the SDK's helpers path. */
  private inner class HelpersTransfer(sdk: RemoteSdkAdditionalData, credentials: RemoteCredentials = server.credentials()) :
    RemoteTransfer(project, null, RemoteSdkUtil.createHelpersTransferConfig(credentials, sdk)) {
    // Uploads the whole local folder into the helpers path of the transfer configuration.
    fun upload(uploadOnSnapshot: Boolean = false) =
      uploadHelpers(uploadOnSnapshot, listOf(local.toString()), helpersTransferConfig.helpersPath, "Uploading helpers")
  }

  /**
   * Each test passes its own remote folder so that uploads do not mix.
   */
  private fun sdk(remote: Path) = RemoteSdkAdditionalData("/bin/sh").apply { helpersPath = remote.toString() }

  @Test
  fun `helpers are copied with the build as version file, and a second call on the same config copies nothing`() {
    val remote = server.root.resolve("helpers")
    val sdk = sdk(remote)
    val transfer = HelpersTransfer(sdk)
    transfer.upload()
    // Beside the copied files, build.txt holds the build number, which is 1.0 here.
    assertEquals(listOf("a", "b", "1.0"), listOf("a.py", "pkg/b.py", "build.txt").map { Files.readString(remote.resolve(it)) })
    assertFalse(Files.exists(remote.resolve(".git")))
    assertTrue(sdk.isHelpersVersionChecked)
    Files.writeString(local.resolve("a.py"), "changed")
    // The same configuration has already checked its version, so the changed a.py is not copied.
    transfer.upload()
    assertEquals("a", Files.readString(remote.resolve("a.py")))
    // The fixture is restored for the other tests.
    Files.writeString(local.resolve("a.py"), "a")
  }

  @Test
  fun `a new config copies again only for another build, or for a snapshot build when asked`() {
    val remote = server.root.resolve("versions")
    var call = 0
    fun copiesOn(build: String, uploadOnSnapshot: Boolean): Boolean {
      System.setProperty("idea.build", build)
      // Each call writes new content, so a copy shows up as a.py holding this call's text.
      Files.writeString(local.resolve("a.py"), "call ${++call}")
      HelpersTransfer(sdk(remote)).upload(uploadOnSnapshot)
      return Files.readString(remote.resolve("a.py")) == "call $call"
    }
    try {
      // The results are traced in order: 1.0 copies first, and 1.0 again does not; 2.0 is a new
      // build and copies; 2.SNAPSHOT also copies the first time. The same snapshot then copies
      // again only when uploadOnSnapshot is set.
      assertEquals(listOf(true, false, true, true, false, true),
                   listOf(copiesOn("1.0", false), copiesOn("1.0", false), copiesOn("2.0", false),
                          copiesOn("2.SNAPSHOT", false), copiesOn("2.SNAPSHOT", false), copiesOn("2.SNAPSHOT", true)))
      assertEquals("2.SNAPSHOT", Files.readString(remote.resolve("build.txt")))
    }
    finally {
      // The build property and a.py are reset even if the check fails.
      System.clearProperty("idea.build")
      Files.writeString(local.resolve("a.py"), "a")
    }
  }

  @Test
  fun `a failed login shows the login error and still marks the version checked, a copy error shows its dialog`() {
    val sdk = sdk(server.root.resolve("denied"))
    val shown = dialogs {
      HelpersTransfer(sdk, server.credentials("wrong")).upload()
      // The helpers path here is a plain file, so copying into it fails.
      HelpersTransfer(sdk(Files.writeString(server.root.resolve("plain-file"), ""))).upload()
      SwingUtilities.invokeAndWait {}
    }
    // The version is marked as checked even though the login failed.
    assertTrue(sdk.isHelpersVersionChecked)
    assertTrue(shown.contains("Login to 127.0.0.1 failed: "), shown)
    assertTrue(shown.contains("Error Copying Helpers: "), shown)
  }

  /**
   * Double-clicks each name in turn, which enters one folder after another.
   */
  private fun JDialog.open(vararg names: String) {
    val list = find<JList<String>>().single()
    for (name in names) {
      list.setSelectedValue(name, false)
      list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false))
    }
  }

  private fun JDialog.entries() = find<JList<String>>().single().model.let { model -> List(model.size) { model.getElementAt(it) } }

  @Test
  fun `the remote browser walks the folders and gives the chosen one on OK, null on cancel`() {
    val browse = Files.createDirectories(server.root.resolve("browse/inner")).parent
    Files.writeString(browse.resolve("file.txt"), "")
    var listed = listOf<String>()
    // Entering each name element of the absolute path leads into the browse folder. Its listing
    // holds ".." and the folders, with file.txt left out because only folders are shown.
    onDialog { it.open(*browse.map(Path::toString).toTypedArray()); listed = it.entries(); it.open("inner"); it.click("OK") }
    assertEquals(browse.resolve("inner").toString(), RemoteSdkUtil.chooseRemoteFile(project, server.credentials(), true))
    assertEquals(listOf("..", "inner"), listed)
    // After Cancel, the call returns null.
    onDialog { it.click("Cancel") }
    assertNull(RemoteSdkUtil.chooseRemoteFile(project, server.credentials(), true))
  }

  @Test
  fun `path browsers start at the field's text and put the chosen path into it`() {
    val browse = Files.createDirectories(server.root.resolve("fields/inner")).parent
    Files.writeString(browse.resolve("file.txt"), "")
    val config = SshConfigManager.getInstance(project)
      .register(false, "127.0.0.1", server.port.toString(), SshTestServer.USER, AuthType.PASSWORD, SshTestServer.PASSWORD, null, false, false, null, null)!!
    val sdkData = RemoteSdkAdditionalData("/bin/sh").apply {
      setCredentials(SshConfigCredentialsType.getInstance(), SshConfigCredentialsHolder().apply { sshId = config.createPresentableId() })
    }
    val field = JTextField(browse.toString())
    var listed = listOf<String>()
    // When files are allowed, the dialog opens at the field's folder and lists file.txt too;
    // choosing it puts its full path into the field.
    onDialog { listed = it.entries(); it.find<JList<String>>().single().setSelectedValue("file.txt", false); it.click("OK") }
    SshConfigCredentialsType.getInstance().showPathsBrowserDialog(project, field, "Browse") { sdkData }
    assertEquals(listOf("..", "file.txt", "inner"), listed)
    assertEquals(browse.resolve("file.txt").toString(), field.text)

    field.text = browse.toString()
    // Choosing ".." from the browse folder gives its parent, the server's root.
    onDialog { it.find<JList<String>>().single().setSelectedValue("..", false); it.click("OK") }
    handleSshTargetTypeBrowsing(SshUiData(config), project, "Browse", field, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT)
    assertEquals(server.root.toString(), field.text)
  }
}
