// Stand-in for the host's promises, on CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit

interface Promise<T> {
  fun <R> thenAsync(action: (T) -> Promise<R>): Promise<R>
  fun onSuccess(action: (T) -> Unit): Promise<T>
  fun onError(action: (Throwable) -> Unit): Promise<T>
  fun blockingGet(timeout: Int, unit: TimeUnit): T?
}

open class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  fun setResult(result: T?) {
    future.complete(result)
  }

  fun setError(error: Throwable): Boolean = future.completeExceptionally(error)

  val isDone: Boolean get() = future.isDone

  override fun <R> thenAsync(action: (T) -> Promise<R>): Promise<R> {
    val result = AsyncPromise<R>()
    onSuccess {
      try {
        action(it).onSuccess(result::setResult).onError { e -> result.setError(e) }
      }
      catch (e: Throwable) {
        result.setError(e)
      }
    }
    onError { result.setError(it) }
    return result
  }

  override fun onSuccess(action: (T) -> Unit): Promise<T> = apply { future.thenAccept(action) }

  override fun onError(action: (Throwable) -> Unit): Promise<T> = apply {
    future.exceptionally {
      action(if (it is CompletionException) it.cause ?: it else it)
      null
    }
  }

  override fun blockingGet(timeout: Int, unit: TimeUnit): T? = future.get(timeout.toLong(), unit)
}

fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().apply { setResult(value) }
