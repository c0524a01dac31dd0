// Stand-in for the language server's weave protocol extension (org.mule.weave.lsp.extension.protocol): JSON-RPC interfaces and messages.
package org.mule.weave.lsp.extension.protocol


/** Forwards to the client set last; calls before that are dropped. */
class DataWeaveProtocolClientDelegate extends DataWeaveProtocolClient {
  @volatile private var delegate: DataWeaveProtocolClient = _

  def setDelegate(client: DataWeaveProtocolClient): Unit = delegate = client

  override def openWindow(params: OpenWindowsParams): Unit = if (delegate != null) delegate.openWindow(params)

  override def showPreviewResult(result: PreviewResult): Unit = if (delegate != null) delegate.showPreviewResult(result)

  override def metric(params: MetricParams): Unit = if (delegate != null) delegate.metric(params)
}

case class MetricParams(name: String, projectKind: String, weaveVersion: String, elapsedMillis: Long)

case class OpenWindowsParams(uri: String, newWindow: Boolean)

case class PreviewResult(uri: String, success: Boolean, content: String, errorMessage: String, mimeType: String, timeTaken: Long)

case class ExecuteToolRequest(toolName: String, toolArgs: java.util.Map[String, Object])

case class ExecuteToolResult(messages: Array[String], success: Boolean)

case class ListToolResult(tools: Array[ToolMetadata])

case class ToolMetadata(name: String, description: ToolDescription)

case class ToolDescription(actionMessage: String, confirmation: ToolConfirmation)

case class ToolConfirmation(title: String, message: String)
