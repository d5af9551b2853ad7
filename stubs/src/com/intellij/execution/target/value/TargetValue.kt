// Stand-in for the host's run-target value: a value known locally and, once prepared, on the target.
package com.intellij.execution.target.value

import org.jetbrains.concurrency.Promise

interface TargetValue<T> {
  fun getLocalValue(): Promise<T>
  fun getTargetValue(): Promise<T>
}
