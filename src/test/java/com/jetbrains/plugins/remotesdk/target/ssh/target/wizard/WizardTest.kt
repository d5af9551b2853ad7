/*
 * Drives the new-target wizard for SSH and web-deployment configurations by hand, against a local
 * SshTestServer. steps asks the configuration's type for its wizard steps and casts the first
 * three to the connection, authentication and language steps, so a different order fails at once.
 * Each test calls _init on a step, fills its Swing fields found by type, commits with Next or
 * Finish and checks the next or previous step id, then checks what ended up in the configuration.
 * All tests share one server and a project whose base folder holds app.py with the text "app".
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard

import com.intellij.execution.target.LanguageRuntimeConfiguration
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetBasedSdkAdditionalData
import com.intellij.ide.wizard.AbstractWizardStepEx.CommitType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.remote.AuthType
import com.intellij.remote.TargetAwarePathMappingProvider
import com.intellij.util.PathMappingSettings.PathMapping
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.plugins.remotesdk.SshTestServer
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.find
import com.jetbrains.plugins.remotesdk.SshTestServer.Companion.type
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfiguration
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfigurationBase
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebDeploymentTargetEnvironmentConfiguration
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import com.jetbrains.plugins.webDeployment.config.PublishConfig
import com.jetbrains.plugins.webDeployment.config.WebServerConfig
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JTextField

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WizardTest {
  private val server = SshTestServer()
  /**
   * The project base is a new temp folder holding app.py, which the web-deployment test expects to
   * be uploaded.
   */
  private val project = Project("wizard", Files.createTempDirectory("project").also { Files.writeString(it.resolve("app.py"), "app") }.toString())
  /**
   * Display name a new configuration for this server gets, and the name the third test takes first
   * to force a unique one.
   */
  private val configName = "${SshTestServer.USER}@127.0.0.1:${server.port}"

  @AfterAll
  fun stop() = server.close()

  /**
   * createStepsForNewWizard is expected to return at least three steps; !! and the casts fail the
   * test otherwise.
   */
  private fun steps(subject: SshTargetEnvironmentConfigurationBase, runtime: LanguageRuntimeType<*>? = null) =
    subject.type().createStepsForNewWizard(project, subject, runtime)!!
      .let { Triple(it[0] as SshTargetConnectionStep, it[1] as SshTargetAuthStep, it[2] as SshTargetLanguageStep) }

  /**
   * Minimal runtime configuration with type id "python", used by the runtime type registered in
   * the first test.
   */
  private class PythonConfiguration : LanguageRuntimeConfiguration("python")

  @Test
  fun `the wizard's steps fill a new SSH configuration and Finish commits it to the target`() {
    /**
     * Registers a Python runtime type so the wizard adds runtime setup, making four steps;
     * single() below expects it to be the only type.
     */
    LanguageRuntimeType.EXTENSION_NAME.registerExtension(object : LanguageRuntimeType<PythonConfiguration>("python") {
      override val displayName = "Python"
      override fun createDefaultConfig() = PythonConfiguration()
    })
    val subject = SshTargetEnvironmentConfiguration()
    val (connection, auth, language) = steps(subject, LanguageRuntimeType.EXTENSION_NAME.extensionList.single())
    connection._init()
    /**
     * zip fills the first three text fields in order with host, port and user, and ignores any
     * further fields.
     */
    connection.component.find<JTextField>().zip(listOf("127.0.0.1", server.port.toString(), SshTestServer.USER)).forEach { (field, text) -> field.text = text }
    connection.commit(CommitType.Next)
    /**
     * A new configuration leads to the authentication step next.
     */
    assertEquals(SshTargetAuthStep.ID, connection.nextStepId)
    auth._init()
    assertEquals("Authentication for $configName", auth.stepDescription)
    auth.passwordField.text = SshTestServer.PASSWORD
    auth.commit(CommitType.Next)
    /**
     * Set before _init, so the language step shows the note about configuring rsync (checked
     * below) instead of the rsync checkbox.
     */
    language.model.canUseRsync = false
    language._init()
    /**
     * Four steps with a runtime; the next test, without one, gets "Step 3 of 3".
     */
    assertEquals("Step 4 of 4: Project directory and Python runtime configuration", language.stepDescription)
    assertEquals(SshTargetAuthStep.ID, language.previousStepId)
    assertTrue(language.component.find<JLabel>().any { it.text.contains("configure rsync") })
    language.component.find<TextFieldWithBrowseButton>().single().text = "/srv/project"
    language.commit(CommitType.Finish)

    /**
     * Finish registers the new SSH configuration with the manager and stores it, the project root
     * and the Python runtime in the target.
     */
    assertTrue(subject.sshConfig in SshConfigManager.getInstance(project).configs)
    assertEquals(listOf(configName, "/srv/project", "python"), listOf(subject.displayName, subject.projectRootOnTarget, subject.runtimes.resolvedConfigs().single().typeId))
    assertEquals(server.credentials(), subject.findRemoteCredentials(project))
  }

  @Test
  fun `an existing configuration skips the auth step and the rsync choice is offered as rsync can run here`() {
    // Existing configuration on port 22 with the user "existing" and no password; it only needs to
    // be selectable.
    val existing = SshConfigManager.getInstance(project).register(false, "127.0.0.1", "22", "existing", AuthType.PASSWORD, null, null, false, false, null, null)
    val subject = SshTargetEnvironmentConfiguration()
    val (connection, _, language) = steps(subject)
    connection._init()
    // Switches to choosing an existing configuration; with none selected the step reports it is
    // not complete.
    connection.component.find<JCheckBox>().single().isSelected = true
    connection.existingConfigs.selectedItem = null
    assertFalse(connection.isComplete)
    connection.existingConfigs.selectedItem = existing
    connection.commit(CommitType.Next)
    // An existing configuration skips authentication, so the language step comes next and points
    // back to the connection step.
    assertEquals(SshTargetLanguageStep.ID, connection.nextStepId)
    language._init()
    assertEquals(listOf("Step 3 of 3: Project directory", SshTargetConnectionStep.ID), listOf(language.stepDescription, language.previousStepId))
    // The rsync checkbox is present because canUseRsync keeps its default here; ticking it sets
    // useRsync on Finish.
    language.component.find<JCheckBox>().single().isSelected = true
    language.commit(CommitType.Finish)
    assertEquals(listOf(existing, true), listOf(subject.sshConfig, subject.useRsync))
  }

  @Test
  fun `a web-deployment target gets a uniquely named server, its mappings and the project's files uploaded once`() {
    // Takes configName first, so the target's new server must be named "$configName (2)".
    GroupedServersConfigManager.getInstance(project).addServer(WebServerConfig(WebServerConfig.getNextId()).apply { setName(configName) })
    val deployed = server.root.resolve("deployed")
    // Auto-upload is on and files go to the deployed folder under the server root.
    val subject = WebDeploymentTargetEnvironmentConfiguration().apply { autoUploadProjectFiles = true; projectRootOnTarget = deployed.toString() }
    val model = steps(subject).first.model
    model.connectionData.apply { host = "127.0.0.1"; port = server.port; username = SshTestServer.USER; password = SshTestServer.PASSWORD }
    // commit, applyChanges and prepareTarget run in this order; the checks below expect a server,
    // a mapping and uploaded files after them.
    model.commit()
    model.applyChanges()
    model.prepareTarget()

    val webServer = subject.findWebServerConfig(project)!!
    assertEquals("$configName (2)", webServer.name)
    // The server list holds exactly one server with that id.
    assertEquals(listOf(webServer), GroupedServersConfigManager.getInstance(project).flattenedServers.filter { it.id == webServer.id })
    val mapping = PublishConfig.getInstance(project).getPathMappings(webServer.id).single()
    // One mapping from the project's base folder to the deployed folder.
    assertEquals(listOf(project.basePath, deployed.toString()), listOf(mapping.localPath, mapping.deployPath))
    // app.py was copied to the deployed folder with its content.
    assertEquals("app", Files.readString(deployed.resolve("app.py")))
    assertEquals(webServer.id, PublishConfig.getInstance(project).autoUploadServerId)
    val data = object : TargetBasedSdkAdditionalData {
      override val targetEnvironmentConfiguration = subject
    }
    // The path-mapping provider returns the same project-to-deployed mapping for this target.
    assertEquals(listOf(PathMapping(project.basePath, deployed.toString())),
                 TargetAwarePathMappingProvider.EP_NAME.extensionList.single().getPathMappingSettings(project, data).pathMappings)
  }
}
