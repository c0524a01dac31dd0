// Stand-in for the language server's per-project event bus (org.mule.weave.lsp.utils): listeners by event kind.
package org.mule.weave.lsp.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/** Marker of the listener interfaces. */
trait EventHandler

/** The kind of an event; listeners of type T register for it. */
class EventType[T <: EventHandler](val name: String) {
  override def toString: String = name
}

trait Event {
  type T <: EventHandler

  def getType: EventType[T]

  def dispatch(handler: T): Unit
}

/** Calls the listeners of the fired event's kind in registration order, in the firing thread. */
class InternalEventBus(executor: Executor) {
  private val listeners = new ConcurrentHashMap[EventType[_], CopyOnWriteArrayList[EventHandler]]()

  def register[T <: EventHandler](kind: EventType[T], listener: T): Unit =
    listeners.computeIfAbsent(kind, _ => new CopyOnWriteArrayList[EventHandler]()).add(listener)

  def fire(e: Event): Unit = {
    val handlers = listeners.get(e.getType)
    if (handlers != null) handlers.forEach(h => e.dispatch(h.asInstanceOf[e.T]))
  }
}
