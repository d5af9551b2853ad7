// Stand-in for the host's AppMode: remote-development host mode is the system property `idea.remote.dev.host`.
package com.intellij.idea

object AppMode {
  @JvmStatic fun isRemoteDevHost(): Boolean = java.lang.Boolean.getBoolean("idea.remote.dev.host")
}
