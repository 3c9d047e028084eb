// Stand-in for the host IDE's message bus; not the real IntelliJ platform MessageBus.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

/** Delivers each call on a topic's publisher to that topic's subscribers, in the calling thread. */
class MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, MutableList<Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  internal fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() } += handler
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val publisher = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      subscribers[topic].orEmpty().forEach {
        try {
          method.invoke(it, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    }
    return topic.listenerClass.cast(publisher)
  }
}

class MessageBusConnection(private val bus: MessageBus) {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.subscribe(topic, handler)
}
