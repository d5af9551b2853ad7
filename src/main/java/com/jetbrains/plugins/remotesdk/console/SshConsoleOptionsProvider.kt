/*
 * Keeps per-project SSH console settings, persisted through a State object: the charset and the
 * last chosen connection's type, id and extra data. Each property reads and writes straight
 * through the current state.
 */
package com.jetbrains.plugins.remotesdk.console

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteConnectionType
import java.nio.charset.Charset

/** The project's SSH console options: the charset and the last chosen connection. */
class SshConsoleOptionsProvider : PersistentStateComponent<SshConsoleOptionsProvider.State> {
  class State {
    /**
     * Stored as a name, so a new state means UTF-8 and the getter parses the name on every read.
     */
    var charset: String = Charsets.UTF_8.name()
    var connectionType: RemoteConnectionType? = null
    var connectionId: String? = null
    var additionalData: String? = null
  }

  private var state = State()

  var charset: Charset
    get() = Charset.forName(state.charset)
    set(value) {
      state.charset = value.name()
    }

  var connectionType: RemoteConnectionType?
    get() = state.connectionType
    set(value) {
      state.connectionType = value
    }

  var connectionId: String?
    get() = state.connectionId
    set(value) {
      state.connectionId = value
    }

  var additionalData: String?
    get() = state.additionalData
    set(value) {
      state.additionalData = value
    }

  override fun getState(): State = state

  override fun loadState(state: State) {
    // The loaded object replaces the old one, so later setters change what getState hands back for
    // saving.
    this.state = state
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): SshConsoleOptionsProvider = project.getService(SshConsoleOptionsProvider::class.java)
  }
}
