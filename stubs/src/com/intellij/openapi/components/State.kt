// Stand-in for the host's persistent state: stored properties that know their defaults, so a saved state leaves them out.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

class StoredPropertyBase<T> internal constructor(internal var value: T, private val isDefault: (T) -> Boolean) :
  ReadWriteProperty<Any?, T> {
  internal var name: String = ""

  operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): StoredPropertyBase<T> = apply { name = property.name }
  override fun getValue(thisRef: Any?, property: KProperty<*>): T = value
  override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    this.value = value
  }

  internal fun isDefault(): Boolean = isDefault(value)
}

abstract class BaseState {
  private val properties = mutableListOf<StoredPropertyBase<Any?>>()

  protected fun <T> property(defaultValue: T, isDefault: (T) -> Boolean): StoredPropertyBase<T> =
    StoredPropertyBase(defaultValue, isDefault).also {
      @Suppress("UNCHECKED_CAST")
      properties.add(it as StoredPropertyBase<Any?>)
    }

  protected fun string(defaultValue: String? = null): StoredPropertyBase<String?> = property(defaultValue) { it == defaultValue }

  fun copyFrom(other: BaseState) {
    properties.zip(other.properties).forEach { (mine, theirs) -> mine.value = theirs.value }
  }

  /** What the host writes to disk: the properties that differ from their defaults. */
  fun savedValues(): Map<String, Any?> = properties.filter { !it.isDefault() }.associate { it.name to it.value }
}
