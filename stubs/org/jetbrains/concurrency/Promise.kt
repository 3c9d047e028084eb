// Stand-in for the host IDE's Promise; not the real org.jetbrains.concurrency classes.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

interface Promise<T> {
  /** Runs [done] with the value once it is there; the result is a promise of what it returns. */
  fun <R> then(done: (T) -> R): Promise<R>

  /** Waits for the value; null if none came within the time. */
  fun blockingGet(timeout: Int, unit: TimeUnit): T?
}

/** A promise that is resolved later with [setResult]. */
class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  fun setResult(value: T) {
    future.complete(value)
  }

  override fun <R> then(done: (T) -> R): Promise<R> = AsyncPromise<R>().also { next -> future.thenAccept { next.setResult(done(it)) } }

  override fun blockingGet(timeout: Int, unit: TimeUnit): T? =
    try {
      future.get(timeout.toLong(), unit)
    } catch (e: java.util.concurrent.TimeoutException) {
      null
    }
}
