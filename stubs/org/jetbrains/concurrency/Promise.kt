// Stand-in for the host IDE's Promise; not the real org.jetbrains.concurrency classes.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

interface Promise<T> {
  /** Runs [done] with the value once it is there; the result is a promise of what it returns. */
  fun <R> then(done: (T) -> R): Promise<R>

  fun onError(handler: (Throwable) -> Unit): Promise<T>

  /** Waits for the value; null if none came within the time. */
  fun blockingGet(timeout: Int, unit: TimeUnit = TimeUnit.MILLISECONDS): T?
}

/** A promise that is resolved later with [setResult] or [setError]. */
open class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  fun setResult(value: T) {
    future.complete(value)
  }

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }

  override fun <R> then(done: (T) -> R): Promise<R> {
    val next = AsyncPromise<R>()
    future.whenComplete { value, error ->
      if (error != null) next.setError(error) else runCatching { done(value) }.fold(next::setResult, next::setError)
    }
    return next
  }

  override fun onError(handler: (Throwable) -> Unit): Promise<T> = apply {
    future.whenComplete { _, error -> error?.let(handler) }
  }

  override fun blockingGet(timeout: Int, unit: TimeUnit): T? =
    try {
      future.get(timeout.toLong(), unit)
    } catch (e: java.util.concurrent.TimeoutException) {
      null
    }
}

fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().apply { setResult(value) }
