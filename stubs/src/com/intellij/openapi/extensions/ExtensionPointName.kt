// Stand-in for the host's extension points, served from plugin.xml; a host (or test) may register more.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = ApplicationManager.getApplication().getExtensions(name).toList() as List<T>

  fun <V : T> findExtensionOrFail(cls: Class<V>): V =
    cls.cast(extensionList.firstOrNull { cls.isInstance(it) } ?: error("$cls is not registered under $name"))

  fun registerExtension(extension: T) {
    ApplicationManager.getApplication().getExtensions(name).add(extension)
  }
}
