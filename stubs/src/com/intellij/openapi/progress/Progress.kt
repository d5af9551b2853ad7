// Stand-in for the host's progress API: tasks run at once on the calling thread with an indicator that is never cancelled.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

class ProcessCanceledException : RuntimeException()

fun interface Progressive {
  fun run(indicator: ProgressIndicator)
}

open class ProgressIndicator {
  @Volatile var text: String? = null
  @Volatile var fraction: Double = 0.0
  /** Nothing here cancels a task. */
  val isCanceled: Boolean = false

  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}

class ProgressManager {
  private val current = ThreadLocal<ProgressIndicator?>()

  fun hasProgressIndicator(): Boolean = current.get() != null
  fun getProgressIndicator(): ProgressIndicator? = current.get()

  fun run(task: Task) {
    val indicator = ProgressIndicator()
    val previous = current.get()
    current.set(indicator)
    try {
      task.run(indicator)
    }
    catch (e: ProcessCanceledException) {
      task.onCancel()
    }
    catch (t: Throwable) {
      task.onThrowable(t)
    }
    finally {
      current.set(previous)
    }
  }

  fun <T, E : Exception> run(task: Task.WithResult<T, E>): T {
    run(task as Task)
    task.error?.let { throw it }
    return task.result!!
  }

  companion object {
    private val instance = ProgressManager()
    @JvmStatic fun getInstance(): ProgressManager = instance
    @JvmStatic fun checkCanceled() {
      instance.getProgressIndicator()?.checkCanceled()
    }
  }
}

abstract class Task(val project: Project?, val title: String, @Suppress("UNUSED_PARAMETER") canBeCancelled: Boolean) {
  abstract fun run(indicator: ProgressIndicator)
  open fun onCancel() {}
  open fun onThrowable(error: Throwable) {
    throw error
  }

  fun queue() = ProgressManager.getInstance().run(this)

  abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled) {
    fun toModalIfNeeded(modal: Boolean): Task = this
  }

  abstract class Modal(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled)

  abstract class WithResult<T, E : Exception>(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled) {
    internal var result: T? = null
    internal var error: Throwable? = null

    protected abstract fun compute(indicator: ProgressIndicator): T

    override fun run(indicator: ProgressIndicator) {
      result = compute(indicator)
    }

    override fun onThrowable(error: Throwable) {
      this.error = error
    }
  }
}
