// Stand-in for the language server's shared services (org.mule.weave.lsp.services): lifecycle contracts and client-facing services.
package org.mule.weave.lsp.services

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.{ApplyWorkspaceEditParams, ApplyWorkspaceEditResponse, Diagnostic, DidChangeConfigurationParams, DidChangeWorkspaceFoldersParams, PublishDiagnosticsParams}
import org.eclipse.lsp4j.services.{LanguageClient, WorkspaceService}
import org.mule.weave.extension.api.WeaveLanguageServerBuilder.TextDocumentTranslator
import org.mule.weave.lsp.commands.CommandManagerService
import org.mule.weave.lsp.extension.protocol.{DataWeaveProtocolClient, MetricParams, OpenWindowsParams}
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.utils.InternalEventBus
import org.mule.weave.v2.editor.WeaveToolingService
import org.slf4j.LoggerFactory

/** Lifecycle of the per-project services; all steps default to nothing. */
trait ToolingService {
  def initialize(projectKind: ProjectKind, eventBus: InternalEventBus): Unit = {}

  def initialized(): Unit = {}

  def stop(): Unit = {}
}

/** What a project kind contributes to the workspace service. */
trait WorkspaceServiceContributor

trait WorkspaceServiceListener {
  def didChangeConfiguration(params: DidChangeConfigurationParams): Unit

  def didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit
}

trait WorkspaceServiceManager {
  def standaloneContribution(workspaceFolderUri: String, projectKind: ProjectKind, contributor: WorkspaceServiceContributor): Unit

  def getStandaloneProjectKind(): Option[ProjectKind]

  def onProjectKindCreated(workspaceFolderUri: String, projectKind: ProjectKind, contributor: WorkspaceServiceContributor): Unit

  def onProjectKindRemoved(workspaceFolderUri: String): Option[ProjectKind]

  def projectKinds(): Array[ProjectKind]

  def projectKind(uri: String): Option[ProjectKind]

  def workspaceService(): WorkspaceService

  def uIService(): UIService

  def diagnosticsPublisherService(): DiagnosticsPublisherService

  def workspaceEditService(): WorkspaceEditService

  def textDocumentTranslatorService(): TextDocumentTranslatorService

  def configurationService(): ConfigurationService

  def commandManagerService(): CommandManagerService

  def onLanguageClientConnected(languageClient: LanguageClient): Unit

  def clientLoggerFactory(): ClientLoggerFactory

  def addWorkspaceServiceListeners(listener: WorkspaceServiceListener): Unit

  def removeWorkspaceServiceListeners(listener: WorkspaceServiceListener): Unit
}

trait WeaveToolingServiceFactory {
  def create(): WeaveToolingService
}

/** Holds the language client once connected. */
class ClientHolder {
  @volatile protected var languageClient: LanguageClient = _

  def connect(client: LanguageClient): Unit = languageClient = client
}

class UIService(protocolClient: DataWeaveProtocolClient) extends ClientHolder {
  def openWindow(params: OpenWindowsParams): Unit = protocolClient.openWindow(params)
}

class ConfigurationService(protocolClient: DataWeaveProtocolClient) extends ClientHolder

class WorkspaceEditService extends ClientHolder {
  def applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture[ApplyWorkspaceEditResponse] =
    if (languageClient == null) CompletableFuture.completedFuture(new ApplyWorkspaceEditResponse(false))
    else languageClient.applyEdit(params)
}

class DiagnosticsPublisherService extends ClientHolder {
  def publishDiagnostics(uri: String, diagnostics: java.util.List[Diagnostic]): Unit =
    if (languageClient != null) languageClient.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics))
}

/** Maps uris of the configured custom scheme to project uris; the identity otherwise. */
class TextDocumentTranslatorService extends ToolingService {
  @volatile private var scheme: Option[String] = None
  @volatile private var translator: Option[TextDocumentTranslator] = None

  def setTranslator(fileScheme: Option[String], documentTranslator: Option[TextDocumentTranslator]): Unit = {
    scheme = fileScheme
    translator = documentTranslator
  }

  def translate(uri: String): String = (scheme, translator) match {
    case (Some(s), Some(t)) if uri.startsWith(s + ":") => t.translate(uri)
    case _ => uri
  }
}

class MetricsService(client: DataWeaveProtocolClient) extends ToolingService {
  private val logger = LoggerFactory.getLogger(classOf[MetricsService])

  def trackDataWeaveProjectOpened(elapsedMillis: Long, weaveVersion: String, projectKindName: String): Unit = {
    logger.info("DataWeave project of kind '{}' (version {}) opened in {}ms", projectKindName, weaveVersion, elapsedMillis.toString)
    client.metric(MetricParams("projectOpened", projectKindName, weaveVersion, elapsedMillis))
  }
}

class DataWeaveDependencyManagerService(client: DataWeaveProtocolClient) extends ToolingService
