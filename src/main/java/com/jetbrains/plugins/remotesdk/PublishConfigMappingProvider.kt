package com.jetbrains.plugins.remotesdk

object PublishConfigMappingProvider {
  /** The deploy path under the server's root folder: "/srv" and "app" or "/app" give "/srv/app"; "/" gives the root itself. */
  fun resolveDeployPath(rootFolder: String, deployPath: String): String {
    // Strips every leading and trailing slash: "//app/" becomes "app", and both "" and "/" become
    // empty.
    val relative = deployPath.trim('/')
    return when {
      relative.isEmpty() -> rootFolder.ifEmpty { "/" }
      else -> "$rootFolder/$relative"
    }
  }
}
