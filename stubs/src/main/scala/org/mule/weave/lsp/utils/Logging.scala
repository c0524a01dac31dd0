// Stand-in for the language server's log redirection helpers (org.mule.weave.lsp.utils): java.util.logging and stdout to a ClientLogger.
package org.mule.weave.lsp.utils

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable
import java.util.logging.{Handler, Level, LogRecord, Logger}

import org.mule.weave.lsp.services.ClientLogger

class JavaLoggerForwarder(logger: ClientLogger)

object JavaLoggerForwarder {
  /** While the block runs, records of the root java.util.logging logger also go to the client logger. */
  def interceptLog[T](logger: ClientLogger, block: Callable[T]): T = {
    val handler = new Handler {
      override def publish(r: LogRecord): Unit = {
        val text = Option(getFormatter).map(_.formatMessage(r)).getOrElse(r.getMessage)
        if (r.getLevel.intValue() >= Level.SEVERE.intValue()) logger.logError(text, r.getThrown)
        else if (r.getLevel.intValue() >= Level.WARNING.intValue()) logger.logWarning(text)
        else if (r.getLevel.intValue() >= Level.INFO.intValue()) logger.logInfo(text)
        else logger.logDebug(text)
      }

      override def flush(): Unit = {}

      override def close(): Unit = {}
    }
    handler.setFormatter(new java.util.logging.SimpleFormatter)
    val root = Logger.getLogger("")
    root.addHandler(handler)
    try block.call()
    finally root.removeHandler(handler)
  }
}

/** Collects bytes and sends each completed line to the client logger. */
class LoggerOutputStream(logger: ClientLogger) extends ByteArrayOutputStream {
  override def write(b: Int): Unit = synchronized {
    if (b == '\n') flush() else super.write(b)
  }

  override def write(b: Array[Byte], off: Int, len: Int): Unit = (off until off + len).foreach(i => write(b(i).toInt))

  override def flush(): Unit = synchronized {
    if (size() > 0) {
      logger.logInfo(toString(StandardCharsets.UTF_8).stripSuffix("\r"))
      reset()
    }
  }
}

object LoggerOutputStream {
  /** While the block runs, System.out goes to the client logger. */
  def interceptStdOut[T](logger: ClientLogger, block: Callable[T]): T = {
    val previous = System.out
    val stream = new LoggerOutputStream(logger)
    System.setOut(new PrintStream(stream, true, StandardCharsets.UTF_8))
    try block.call()
    finally {
      stream.flush()
      System.setOut(previous)
    }
  }
}
