// Stand-in for the host's credentials extension API: cases, editors, handlers, language contributions and path browsers.
package com.intellij.remote.ext

import com.intellij.openapi.project.Project
import com.intellij.remote.CredentialsType
import com.intellij.remote.RemoteSdkAdditionalData
import com.intellij.remote.SshConfigCredentialsHolder
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.JTextField

interface CredentialsCase<T> {
  fun getType(): CredentialsType<T>
  fun process(credentials: T)
}

interface CredentialsEditor<T> {
  fun getMainPanel(): JComponent
  fun init(credentials: T)
  fun saveCredentials(credentials: T)
}

interface RemoteCredentialsHandler

class SshConfigCredentialsHandler(val credentials: SshConfigCredentialsHolder) : RemoteCredentialsHandler

interface CredentialsLanguageContribution

interface PathsBrowserDialogProvider {
  fun showPathsBrowserDialog(project: Project?, textField: JTextField, dialogTitle: String,
                             supplier: Supplier<out RemoteSdkAdditionalData>)
}
