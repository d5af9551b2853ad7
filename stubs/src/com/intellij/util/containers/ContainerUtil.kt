// Stand-in for the host's ContainerUtil.
package com.intellij.util.containers

import java.util.function.Function
import java.util.function.Predicate

object ContainerUtil {
  @JvmStatic fun <T> filter(items: Collection<T>, condition: Predicate<in T>): List<T> = items.filter { condition.test(it) }
  @JvmStatic fun <T> find(items: Collection<T>, condition: Predicate<in T>): T? = items.firstOrNull { condition.test(it) }
  @JvmStatic fun <T, R> map(items: Collection<T>, mapping: Function<in T, out R>): List<R> = items.map { mapping.apply(it) }
}
