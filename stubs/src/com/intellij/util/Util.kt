// Stand-in for the host's array helpers, EventDispatcher and PathMappingSettings.
package com.intellij.util

import java.lang.reflect.Proxy

object ArrayUtilRt {
  @JvmField val EMPTY_STRING_ARRAY: Array<String> = arrayOf()
}

object ArrayUtil {
  @JvmStatic fun mergeArrays(a: Array<String>, b: Array<String>): Array<String> = a + b
}

/** No listener is ever added here, so the multicaster tells nobody. */
class EventDispatcher<T> private constructor(private val listenerClass: Class<T>) {
  @Suppress("UNCHECKED_CAST")
  fun getMulticaster(): T = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, _, _ -> null } as T

  companion object {
    @JvmStatic fun <T> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
  }
}

class PathMappingSettings {
  val pathMappings = mutableListOf<PathMapping>()

  fun addAll(mappings: List<PathMapping>) {
    pathMappings.addAll(mappings)
  }

  data class PathMapping(val localRoot: String?, val remoteRoot: String?)
}
