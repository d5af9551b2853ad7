package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.diagnostic.logger
import com.intellij.ssh.SftpProgressTracker
import java.util.concurrent.atomic.AtomicLong

private const val LOCALHOST = "localhost"

private val LOG = logger<SshEnvironment>()


internal fun makeSftpProgressTrackerFactory(): (TargetProgressIndicator) -> SftpProgressTracker {
  return fun(progress: TargetProgressIndicator): SftpProgressTracker {
    // Each tracker gets its own counters, starting at the current time and zero bytes, so
    // transfers never share progress state.
    val lastProcessReportNanos: AtomicLong = AtomicLong(System.nanoTime())
    val bytesTransferred: AtomicLong = AtomicLong()
    return ProgressTracker(progress, bytesTransferred, lastProcessReportNanos)
  }
}
