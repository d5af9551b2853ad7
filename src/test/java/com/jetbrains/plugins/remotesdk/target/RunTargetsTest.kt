/*
 * Exercises run-target environments against a local SshTestServer: SSH targets uploading by SFTP
 * or rsync, Vagrant targets, the Maven upload-root extension and the deployment path-mapping
 * provider. All tests share one server, a project rooted at the server's root, a progress
 * indicator that appends each system line to lines and is never canceled, a local folder holding
 * main.py as the upload source, and a generated private key file. request turns any configuration
 * into an environment request through its type and casts it to the type the test expects. Tests
 * prepare an environment, then check the files on the server and the resolved target values.
 */
package com.jetbrains.plugins.remotesdk.target

import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetBasedSdkAdditionalData
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteSdkException
import com.intellij.remote.TargetAwarePathMappingProvider
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.util.PathMappingSettings.PathMapping
import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import com.jetbrains.plugins.remotesdk.SshTestServer
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.find
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.onDialog
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.type
import com.jetbrains.plugins.remotesdk.target.ssh.target.ProgressTracker
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshRemoteEnvironmentRequest
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfiguration
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfigurationBase
import com.jetbrains.plugins.remotesdk.target.vagrant.VagrantEnvironment
import com.jetbrains.plugins.remotesdk.target.vagrant.VagrantEnvironmentConfiguration
import com.jetbrains.plugins.remotesdk.target.vagrant.VagrantEnvironmentRequest
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebDeploymentTargetEnvironmentConfiguration
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import org.jetbrains.idea.maven.execution.target.MavenRuntimeTargetConfiguration
import org.jetbrains.idea.maven.execution.target.TargetConfigurationMavenExtension
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.swing.JTextArea

@Timeout(60)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RunTargetsTest {
  private val server = SshTestServer()
  private val project = Project("targets", server.root.toString())
  /**
   * Shared by all tests: lines keeps growing across tests, so checks use last() or clear it first.
   */
  private val lines = mutableListOf<String>()
  /**
   * Records each system line the code reports; isCanceled always returning false lets every
   * preparation run to the end.
   */
  private val indicator = object : TargetProgressIndicator {
    override fun addSystemLine(message: String) {
      lines += message
    }

    override fun isCanceled() = false
  }
  /**
   * Upload source: the tests check that main.py appears under each target folder.
   */
  private val local = Files.createTempDirectory("app").also { Files.writeString(it.resolve("main.py"), "print()") }
  /**
   * A fresh 2048-bit RSA key written to a temp file with owner-only permissions, used by the
   * key-pair targets and referenced by the Vagrantfile.
   */
  private val key = Files.createTempFile("key", "").also {
    KeyPair.genKeyPair(JSch(), KeyPair.RSA, 2048).writePrivateKey(it.toString())
    Files.setPosixFilePermissions(it, PosixFilePermissions.fromString("rw-------"))
  }

  @AfterAll
  fun stop() = server.close()

  /**
   * Unchecked cast: if the type creates another request class, the test fails with a
   * ClassCastException.
   */
  private inline fun <reified R> TargetEnvironmentConfiguration.request() = type().createEnvironmentRequest(project, this) as R

  /**
   * Registers a new SSH configuration on each call with the given auth type, the test password and
   * the key file, and sets the project root to a folder under the server root; callers may
   * override the root afterwards.
   */
  private fun sshTarget(root: String, authType: AuthType = AuthType.PASSWORD) = SshTargetEnvironmentConfiguration().apply {
    sshConfig = SshConfigManager.getInstance(project).register(false, "127.0.0.1", server.port.toString(), SshTestServer.USER, authType,
                                                               SshTestServer.PASSWORD, null, false, false, key.toString(), null)
    projectRootOnTarget = server.root.resolve(root).toString()
  }

  @Test
  fun `an SSH target uploads its roots while prepared, and its default volume's uploads once asked`() {
    val request = sshTarget("ssh-project").request<SshRemoteEnvironmentRequest>()
    // A Temporary("tools") target path lands under the project root, as the next assertions show:
    // projectRoot/tools.
    val root = TargetEnvironment.UploadRoot(local, TargetEnvironment.TargetPath.Temporary("tools"))
    request.uploadVolumes += root
    // The upload is requested before preparation; its value resolves only once the environment is
    // prepared.
    val value = request.defaultVolume.createUpload(local.toString())
    var prepared: TargetEnvironment? = null
    // Captures the environment passed to the callback so the next assertion can check it is the
    // same instance prepareEnvironment returns.
    request.onEnvironmentPrepared { environment, _ -> prepared = environment }
    val environment = request.prepareEnvironment(indicator)
    assertSame(environment, prepared)
    val projectRoot = server.root.resolve("ssh-project")
    assertEquals(projectRoot.resolve("tools").toString(), environment.uploadVolumes.getValue(root).targetRoot)
    assertTrue(Files.exists(projectRoot.resolve("tools/main.py")))
    // The last progress line names the source and the resolved target folder.
    assertEquals("Uploading $local to ${projectRoot.resolve("tools")}", lines.last())
    // A default-volume upload goes to the project root plus the local folder's name, waited on for
    // at most 30 seconds.
    assertEquals(projectRoot.resolve(local.fileName).toString(), value.getTargetValue().blockingGet(30, TimeUnit.SECONDS))
    assertTrue(Files.exists(projectRoot.resolve(local.fileName).resolve("main.py")))
    // Repeated calls return one and the same value object.
    assertSame(value.getTargetValue(), value.getTargetValue())
    // Both a relative root ("rel/app") and an empty root resolve under the server's home folder,
    // the empty one to the home folder itself.
    for (relative in listOf("rel/app", "")) {
      val under = sshTarget("").apply { projectRootOnTarget = relative }.request<SshRemoteEnvironmentRequest>()
      under.uploadVolumes += TargetEnvironment.UploadRoot(local, TargetEnvironment.TargetPath.Temporary("home-tools"))
      under.prepareEnvironment(indicator)
      assertTrue(Files.exists(server.home.resolve(relative).resolve("home-tools/main.py")), relative)
    }
  }

  @Test
  fun `upload errors settle the target values, and progress is reported at most every 100 ms`() {
    // Uploading a missing file must complete the value with an error, so blockingGet throws
    // instead of waiting out its timeout.
    val missing = sshTarget("errors").request<SshRemoteEnvironmentRequest>().also { it.prepareEnvironment(indicator) }.defaultVolume.createUpload("/no/such/file")
    assertThrows<ExecutionException> { missing.getTargetValue().blockingGet(30, TimeUnit.SECONDS) }
    // A configuration with no SSH config: preparation fails with a RemoteSdkException, and the
    // upload requested before it fails too rather than staying pending.
    val unreachable = SshTargetEnvironmentConfiguration().request<SshRemoteEnvironmentRequest>()
    val value = unreachable.defaultVolume.createUpload(local.toString())
    assertEquals("The target has no SSH configuration", assertThrows<RemoteSdkException> { unreachable.prepareEnvironment(indicator) }.message)
    assertThrows<ExecutionException> { value.getTargetValue().blockingGet(30, TimeUnit.SECONDS) }

    lines.clear()
    // The second AtomicLong is set one second in the past, so the first call is past the 100 ms
    // interval and reports "Uploaded 10 bytes"; the second call follows at once and reports
    // nothing, leaving one line.
    val tracker = ProgressTracker(indicator, AtomicLong(), AtomicLong(System.nanoTime() - TimeUnit.SECONDS.toNanos(1)))
    tracker.onBytesTransferred(10)
    tracker.onBytesTransferred(5)
    assertEquals(listOf("Uploaded 10 bytes"), lines)
  }

  @Test
  fun `an rsync target syncs with rsync, and a failing rsync shows its output`() {
    // Key-pair authentication with rsync, so files are synced by rsync rather than SFTP.
    val target = sshTarget("rsync-project", AuthType.KEY_PAIR).apply { useRsync = true }
    val request = target.request<SshRemoteEnvironmentRequest>()
    request.uploadVolumes += TargetEnvironment.UploadRoot(local, TargetEnvironment.TargetPath.Temporary("synced"))
    request.prepareEnvironment(indicator)
    assertTrue(Files.exists(server.root.resolve("rsync-project/synced/main.py")))

    // A folder that does not exist makes the next rsync run fail.
    request.uploadVolumes += TargetEnvironment.UploadRoot(Path.of("/no/such/folder"), TargetEnvironment.TargetPath.Temporary("gone"))
    var shown = ""
    // Registered before preparation: records the dialog's title and its single text area, then
    // clicks its single button to close it so prepareEnvironment can go on and throw.
    onDialog { dialog -> shown = dialog.title + "\n" + dialog.find<JTextArea>().single().text; dialog.find<javax.swing.JButton>().single().doClick() }
    val error = assertThrows<RemoteSdkException> { request.prepareEnvironment(indicator) }
    // The dialog is titled "rsync Error" and its text mentions the missing folder; the exception
    // message starts with "rsync failed: ".
    assertTrue(shown.startsWith("rsync Error\n") && shown.contains("/no/such/folder"), shown)
    assertTrue(error.message!!.startsWith("rsync failed: "))
  }

  @Test
  fun `a Vagrant target keeps its state, connects through vagrant ssh-config and uploads through SSH`() {
    val folder = Files.createTempDirectory("vagrant")
    Files.writeString(folder.resolve("Vagrantfile"), "config.ssh.port = ${server.port}\nconfig.ssh.username = \"tester\"\nconfig.ssh.private_key_path = \"$key\"\n")
    val vagrant = VagrantEnvironmentConfiguration().apply { vagrantFolder = folder.toString(); machineName = "web"; useRsync = true }
    // The saved state holds only the folder and the machine name; useRsync is set to true but is
    // not among the saved values.
    assertEquals(mapOf("vagrantFolder" to folder.toString(), "machineName" to "web"), vagrant.getState().savedValues())
    vagrant.projectRootOnTarget = server.root.resolve("vagrant").toString()
    // Restoring from the state gives back the project root, folder and machine name, but useRsync
    // comes back false.
    val loaded = VagrantEnvironmentConfiguration().apply { loadState(vagrant.getState()) }
    assertEquals(listOf(vagrant.projectRootOnTarget, folder.toString(), "web", false), listOf(loaded.projectRootOnTarget, loaded.vagrantFolder, loaded.machineName, loaded.useRsync))

    val credentials = vagrant.findRemoteCredentials(project)
    assertEquals(listOf("127.0.0.1", server.port, "tester", AuthType.KEY_PAIR, key.toString()),
                 listOf(credentials.host, credentials.port, credentials.userName, credentials.authType, credentials.privateKeyFile))
    // Setting sshConfig on a Vagrant configuration throws UnsupportedOperationException.
    assertThrows<UnsupportedOperationException> { vagrant.sshConfig = null }
    val asSsh = vagrant.asSshConfiguration(project)
    // The SSH view keeps useRsync; substringAfter('@') drops the user name so only host:port is
    // compared.
    assertEquals(listOf(true, "127.0.0.1:${server.port}"), listOf(asSsh.useRsync, asSsh.sshConfig!!.presentableShortName.substringAfter('@')))

    val request = vagrant.request<VagrantEnvironmentRequest>()
    request.isForcedPtyAllocation = true
    // duplicate keeps the forced PTY flag.
    assertTrue((request.duplicate() as VagrantEnvironmentRequest).isForcedPtyAllocation)
    // The upload below lands under this path, not under projectRootOnTarget.
    request.projectPathOnTarget = server.root.resolve("vagrant-run").toString()
    val value = request.getDefaultVolume().createUpload(local.toString())
    assertTrue(request.prepareEnvironment(indicator) is VagrantEnvironment)
    assertEquals(server.root.resolve("vagrant-run/${local.fileName}").toString(), value.getTargetValue().blockingGet(30, TimeUnit.SECONDS))
    assertTrue(Files.exists(server.root.resolve("vagrant-run/${local.fileName}/main.py")))
  }

  @Test
  fun `Maven gets an upload root only on an rsync SSH target with a project root`() {
    // single() fails unless exactly one Maven extension is registered.
    val extension = TargetConfigurationMavenExtension.EP_NAME.extensionList.single()
    val descriptor = LanguageRuntimeType.VolumeDescriptor(LanguageRuntimeType.VolumeType("maven.repository"))
    val maven = MavenRuntimeTargetConfiguration().apply { setTargetSpecificData(descriptor, "repository data") }
    val repository = Path.of("/home/u/.m2/repository")
    // Builds a request from the target's type and asks the extension for an upload root for the
    // repository folder; null means none.
    fun uploadRoot(target: SshTargetEnvironmentConfigurationBase) =
      extension.createUploadRoot(maven, target.type().createEnvironmentRequest(project, target), descriptor, repository)

    val root = uploadRoot(SshTargetEnvironmentConfiguration().apply { useRsync = true; projectRootOnTarget = "/srv/app" })!!
    // Lower-case hex SHA-256 of the repository path string; the folder is named after its first 16
    // characters, under the project root.
    val hash = java.security.MessageDigest.getInstance("SHA-256").digest(repository.toString().toByteArray()).joinToString("") { "%02x".format(it) }
    assertEquals("/srv/app/${hash.take(16)}", (root.targetRootPath as TargetEnvironment.TargetPath.Temporary).parentDirectory)
    // The root keeps the local repository path and the data set on the Maven configuration for
    // this volume.
    assertEquals(listOf(repository, "repository data"), listOf(root.localRootPath, root.volumeData))
    // No root without rsync, with a blank project root such as " ", or for a Vagrant target even
    // with rsync and a root.
    assertNull(uploadRoot(SshTargetEnvironmentConfiguration().apply { useRsync = false; projectRootOnTarget = "/srv/app" }))
    assertNull(uploadRoot(SshTargetEnvironmentConfiguration().apply { useRsync = true; projectRootOnTarget = " " }))
    assertNull(uploadRoot(VagrantEnvironmentConfiguration().apply { useRsync = true; projectRootOnTarget = "/srv/app" }))
  }

  @Test
  fun `deployment mappings come from every SFTP server on the target's host, normalised`() {
    // single() fails unless exactly one provider is registered.
    val provider = TargetAwarePathMappingProvider.EP_NAME.extensionList.single()
    // Wraps a configuration as SDK data, which is the input the provider takes.
    fun data(configuration: TargetEnvironmentConfiguration) = object : TargetBasedSdkAdditionalData {
      override val targetEnvironmentConfiguration = configuration
    }
    // Adds a server with the given host and root to the project, with one mapping per (local,
    // deploy) pair.
    fun server(host: String, root: String, vararg mappings: Pair<String, String>) = WebServerConfig(WebServerConfig.getNextId()).also { server ->
      server.fileTransferConfig.host = host
      server.fileTransferConfig.rootFolder = root
      GroupedServersConfigManager.getInstance(project).addServer(server)
      PublishConfig.getInstance(project).setPathMappings(server.id, mappings.map { (local, deploy) ->
        DeploymentPathMapping().also { it.localPath = local; it.deployPath = deploy }
      })
    }
    // Root "C:\srv\" with "app" becomes "C:/srv/app": backslashes turn into slashes and the
    // trailing separator is dropped; the mapping with an empty local path is left out.
    server("127.0.0.1", "C:\\srv\\", "/local" to "app", "" to "skipped")
    // Root "/var/www/" with deploy "/" becomes "/var/www".
    server("localhost", "/var/www/", "/site" to "/")
    // A server on another host gives no mapping.
    server("other", "/other", "/elsewhere" to "x")
    val target = WebDeploymentTargetEnvironmentConfiguration().apply { sshConfig = SshConfig("localhost", 22, "u", AuthType.PASSWORD) }
    assertTrue(provider.accepts(data(target)))
    // A plain SSH target is not accepted; only web-deployment targets are.
    assertTrue(!provider.accepts(data(SshTargetEnvironmentConfiguration())))
    assertEquals(listOf(PathMapping("/local", "C:/srv/app"), PathMapping("/site", "/var/www")),
                 provider.getPathMappingSettings(project, data(target)).pathMappings)
    // A web-deployment target with no SSH config gets no mappings.
    assertEquals(emptyList<PathMapping>(), provider.getPathMappingSettings(project, data(WebDeploymentTargetEnvironmentConfiguration())).pathMappings)
  }
}
