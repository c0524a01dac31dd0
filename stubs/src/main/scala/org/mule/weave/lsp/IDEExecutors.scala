// Stand-in for the language server's shared executors (org.mule.weave.lsp): daemon thread pools.
package org.mule.weave.lsp

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object IDEExecutors {
  private def daemons(name: String): ThreadFactory = {
    val count = new AtomicInteger()
    r => {
      val t = new Thread(r, name + "-" + count.incrementAndGet())
      t.setDaemon(true)
      t
    }
  }

  private lazy val default: ExecutorService = Executors.newCachedThreadPool(daemons("dw-default"))
  private lazy val events: ExecutorService = Executors.newSingleThreadExecutor(daemons("dw-events"))

  def defaultExecutor(): ExecutorService = default

  def eventsExecutor(): ExecutorService = events
}
