// Stand-in for the host's concurrency helpers: Semaphore, the shared executor and thread assertions.
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ExecutorService
import javax.swing.SwingUtilities

class Semaphore {
  private val semaphore = java.util.concurrent.Semaphore(1)
  /**
   * A second down() before up() blocks here, unlike the host's Semaphore, whose down() only raises
   * a count and never blocks.
   */
  fun down() = semaphore.acquire()
  fun up() = semaphore.release()
  fun waitFor(timeoutMillis: Long): Boolean {
    if (!semaphore.tryAcquire(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)) return false
    semaphore.release()
    return true
  }
}

object AppExecutorUtil {
  @JvmStatic fun getAppExecutorService(): ExecutorService = ApplicationManager.getApplication().pool
}

object ThreadingAssertions {
  @JvmStatic fun assertEventDispatchThread() = check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the EDT only" }
  @JvmStatic fun assertBackgroundThread() = check(!SwingUtilities.isEventDispatchThread()) { "Access from the EDT is not allowed" }
}
