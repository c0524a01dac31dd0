// Stand-in for the language server's client logging (org.mule.weave.lsp.services): window/logMessage plus slf4j.
package org.mule.weave.lsp.services

import java.io.PrintWriter
import java.io.StringWriter

import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.services.LanguageClient
import org.slf4j.LoggerFactory

/** Sends each message to the client (when there is one) and to slf4j, tagged with the class name. */
class ClientLogger(client: LanguageClient, clazz: Class[_]) {
  private val logger = LoggerFactory.getLogger(clazz)

  private def send(kind: MessageType, message: String): Unit =
    if (client != null) client.logMessage(new MessageParams(kind, s"[${clazz.getSimpleName}] $message"))

  def logInfo(message: String): Unit = {
    logger.info(message)
    send(MessageType.Info, message)
  }

  def logWarning(message: String): Unit = {
    logger.warn(message)
    send(MessageType.Warning, message)
  }

  def logDebug(message: String): Unit = {
    logger.debug(message)
    send(MessageType.Log, message)
  }

  def logError(message: String, error: Throwable): Unit = {
    logger.error(message, error)
    val trace = new StringWriter()
    if (error != null) error.printStackTrace(new PrintWriter(trace))
    send(MessageType.Error, message + System.lineSeparator() + trace)
  }
}

class ClientLoggerFactory(client: LanguageClient) {
  def createLogger(clazz: Class[_]): ClientLogger = new ClientLogger(client, clazz)
}
