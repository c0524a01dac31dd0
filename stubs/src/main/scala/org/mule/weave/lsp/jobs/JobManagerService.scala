// Stand-in for the language server's job manager (org.mule.weave.lsp.jobs): named jobs on an executor.
package org.mule.weave.lsp.jobs

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient
import org.slf4j.LoggerFactory

/** Lets a running job see whether it was cancelled. */
class CancelHandle {
  @volatile private var cancelled = false

  def cancel(): Unit = cancelled = true

  def isCancelled(): Boolean = cancelled
}

trait JobTask[T] {
  def run(cancelable: CancelHandle): T
}

class JobManagerService(executor: Executor, client: DataWeaveProtocolClient) {
  private val logger = LoggerFactory.getLogger(classOf[JobManagerService])

  /** Runs the task on the executor; the future completes with its result or its failure. */
  def schedule[T](task: JobTask[T], name: String, description: String): CompletableFuture[T] =
    CompletableFuture.supplyAsync(() => execute(task, name, description), executor)

  /** Runs the task now, in the calling thread. */
  def execute[T](task: JobTask[T], name: String, description: String): T = {
    logger.info("Job started: {} ({})", name: Any, description: Any)
    try task.run(new CancelHandle)
    catch {
      case e: Throwable =>
        logger.error("Job failed: " + name, e)
        throw e
    } finally logger.info("Job finished: {}", name)
  }
}
