// Stand-in for the host's small utilities: Key, Ref, Disposer and StringUtil.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

class Key<T> private constructor(private val name: String) {
  override fun toString() = name
  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}

class Ref<T> @JvmOverloads constructor(private var value: T? = null) {
  fun get(): T? = value
  fun set(value: T?) {
    this.value = value
  }
  fun isNull(): Boolean = value == null
}

object Disposer {
  private val children = mutableMapOf<Disposable, MutableList<Disposable>>()

  @JvmStatic @Synchronized fun register(parent: Disposable, child: Disposable) {
    if (parent !== child) children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  @JvmStatic fun dispose(disposable: Disposable) {
    // Children go in registration order; the platform's Disposer disposes them in reverse order.
    synchronized(this) { children.remove(disposable).orEmpty() }.forEach { dispose(it) }
    disposable.dispose()
  }
}
