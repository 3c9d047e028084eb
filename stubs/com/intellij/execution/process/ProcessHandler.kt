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

class ProcessEvent(val processHandler: ProcessHandler, val text: String? = null, val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}

  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

  fun processTerminated(event: ProcessEvent) {}
}

/** A running process as the IDE sees it: listeners get its start, its text and its end. */
abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)

  @Volatile
  var exitCode: Int? = null
    private set

  val isProcessTerminated: Boolean get() = terminated.count == 0L

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  fun removeProcessListener(listener: ProcessListener) {
    listeners -= listener
  }

  open fun startNotify() = listeners.forEach { it.startNotified(ProcessEvent(this)) }

  fun notifyTextAvailable(text: String, outputType: Key<*>) =
    listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }

  protected fun notifyProcessTerminated(exitCode: Int) {
    if (isProcessTerminated) return
    this.exitCode = exitCode
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
    terminated.countDown()
  }

  fun destroyProcess() = destroyProcessImpl()

  fun detachProcess() = detachProcessImpl()

  fun waitFor(timeoutMs: Long = Long.MAX_VALUE): Boolean = terminated.await(timeoutMs, TimeUnit.MILLISECONDS)

  protected abstract fun destroyProcessImpl()

  protected abstract fun detachProcessImpl()

  abstract fun detachIsDefault(): Boolean

  abstract fun getProcessInput(): OutputStream?
}
