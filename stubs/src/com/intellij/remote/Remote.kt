// Stand-in for the host's remote-SDK API: credentials, credentials types, SDK data, connectors and their exceptions.
package com.intellij.remote

import com.intellij.execution.target.TargetBasedSdkAdditionalData
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.SdkAdditionalData
import com.intellij.openapi.util.Key
import com.intellij.remote.ext.CredentialsCase
import com.intellij.remote.ext.CredentialsLanguageContribution
import com.intellij.remote.ext.RemoteCredentialsHandler
import com.intellij.remote.ui.BundleAccessor
import com.intellij.util.PathMappingSettings

enum class AuthType { PASSWORD, KEY_PAIR, OPEN_SSH }

interface RemoteCredentials {
  val host: String?
  val port: Int
  val literalPort: String get() = port.toString()
  val userName: String?
  val password: String?
  val passphrase: String?
  val authType: AuthType
  val privateKeyFile: String?
  val isStorePassword: Boolean
  val isStorePassphrase: Boolean
}

data class RemoteCredentialsHolder(
  override var host: String? = null,
  override var port: Int = 22,
  override var userName: String? = null,
  override var password: String? = null,
  override var passphrase: String? = null,
  override var authType: AuthType = AuthType.PASSWORD,
  override var privateKeyFile: String? = null,
  override var isStorePassword: Boolean = false,
  override var isStorePassphrase: Boolean = false,
) : RemoteCredentials {
  fun setLiteralPort(port: String) {
    this.port = port.toInt()
  }

  override fun toString(): String = "$userName@$host:$port"
}

class PresentableId(val id: String?, val name: String?) {
  fun hasId(): Boolean = id != null
  override fun toString(): String = name ?: id.toString()
}

class SshConfigCredentialsHolder {
  var sshId: PresentableId? = null
}

abstract class CredentialsType<T>(val name: String, val prefix: String) {
  abstract fun getCredentialsKey(): Key<T>
  abstract fun getHandler(credentials: T): RemoteCredentialsHandler
  abstract fun createCredentials(): T
  open fun isAvailable(languageContribution: CredentialsLanguageContribution): Boolean = true
  open fun getDefaultInterpreterPath(bundleAccessor: BundleAccessor): String? = null
  open fun getWeight(): Int = 0

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<CredentialsType<*>>("com.intellij.remote.credentialsType")
  }
}

interface RemoteSdkProperties {
  val interpreterPath: String
  var helpersPath: String?
  val defaultHelpersName: String
  var isHelpersVersionChecked: Boolean
}

/** The SDK data a language plug-in hands in: its properties and the credentials of one type. */
class RemoteSdkAdditionalData(
  override val interpreterPath: String,
  override val defaultHelpersName: String = ".remote_helpers",
) : SdkAdditionalData, RemoteSdkProperties {
  override var helpersPath: String? = null
  override var isHelpersVersionChecked: Boolean = false
  private var type: CredentialsType<*>? = null
  private var credentials: Any? = null

  fun <T> setCredentials(type: CredentialsType<T>, credentials: T) {
    this.type = type
    this.credentials = credentials
  }

  fun switchOnConnectionType(vararg cases: CredentialsCase<*>) {
    @Suppress("UNCHECKED_CAST")
    cases.firstOrNull { it.getType() === type }?.let { (it as CredentialsCase<Any?>).process(credentials) }
  }
}

open class RemoteSdkException(message: String?, cause: Throwable? = null) : Exception(message, cause)
class RemoteCancelledException(message: String?) : RemoteSdkException(message)
class RemoteCredentialException(message: String?) : RuntimeException(message)

class RemoteFile(val path: String) {
  companion object {
    @JvmStatic fun createRemoteFile(parent: String, child: String): RemoteFile = RemoteFile(parent.trimEnd('/') + "/" + child)
  }
}

enum class RemoteConnectionType { NONE, SSH_CONFIG, DEPLOYMENT_SERVER }

interface RemoteConnector {
  val type: RemoteConnectionType
  val name: String
  val id: String?
}

abstract class TargetAwarePathMappingProvider {
  abstract fun accepts(data: TargetBasedSdkAdditionalData): Boolean
  abstract fun getPathMappingSettings(project: Project, data: TargetBasedSdkAdditionalData): PathMappingSettings

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<TargetAwarePathMappingProvider>("com.intellij.remote.targetAwarePathMappingProvider")
  }
}
