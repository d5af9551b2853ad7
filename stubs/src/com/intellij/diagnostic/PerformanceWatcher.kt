// Stand-in for the host's PerformanceWatcher: a snapshot logs the time since it was taken.
package com.intellij.diagnostic

import com.intellij.openapi.diagnostic.Logger

object PerformanceWatcher {
  @JvmStatic fun takeSnapshot() = Snapshot(System.currentTimeMillis())

  class Snapshot(private val start: Long) {
    fun logResponsivenessSinceCreation(activity: String) =
      Logger.getInstance(PerformanceWatcher::class.java).info("$activity took ${System.currentTimeMillis() - start} ms")
  }
}
