// Stand-in for the host IDE's Application; not the real IntelliJ platform Application.
package com.intellij.openapi.application

import com.intellij.openapi.extensions.ExtensionsArea
import java.awt.EventQueue
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Runs actions in place; application services are created on first request. */
class Application {
  var isUnitTestMode: Boolean = false
  val extensionArea = ExtensionsArea()
  private val services = HashMap<Class<*>, Any>()

  fun invokeAndWait(runnable: Runnable) = runnable.run()

  /** Runs the action in place; what it throws ends up in the returned future, as on a pool. */
  fun executeOnPooledThread(action: Runnable): Future<*> = FutureTask(action, null).also { it.run() }

  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      serviceClass.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
    })
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

fun <T> runWriteAction(action: () -> T): T = action()

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

/** The Swing event dispatch thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
  get() = EdtDispatcher
