// Stand-in for the host IDE's ProcessHandler; not the real IntelliJ platform class.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object ProcessOutputTypes {
  @JvmField val STDOUT = Key.create<Any>("stdout")
  @JvmField val STDERR = Key.create<Any>("stderr")
  @JvmField val SYSTEM = Key.create<Any>("system")
}

class ProcessEvent(val text: String? = null, val exitCode: Int = 0)

interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

  fun processTerminated(event: ProcessEvent) {}
}

/** A running process as the IDE sees it: listeners get its text and its end. */
abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)

  @Volatile
  var exitCode: Int? = null
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  /**
   * This stub's startNotify does nothing, unlike IntelliJ's ProcessHandler, whose startNotify
   * tells its listeners that the process has started.
   */
  open fun startNotify() {}

  fun notifyTextAvailable(text: String, outputType: Key<*>) =
    listeners.forEach { it.onTextAvailable(ProcessEvent(text), outputType) }

  protected fun notifyProcessTerminated(exitCode: Int) {
    if (terminated.count == 0L) return
    this.exitCode = exitCode
    listeners.forEach { it.processTerminated(ProcessEvent(exitCode = exitCode)) }
    terminated.countDown()
  }

  fun waitFor(timeoutMs: Long): Boolean = terminated.await(timeoutMs, TimeUnit.MILLISECONDS)

  protected abstract fun destroyProcessImpl()

  protected abstract fun detachProcessImpl()

  abstract fun detachIsDefault(): Boolean

  abstract fun getProcessInput(): OutputStream?
}
