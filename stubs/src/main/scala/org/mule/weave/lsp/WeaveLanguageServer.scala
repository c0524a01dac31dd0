// Stand-in for the language server itself (org.mule.weave.lsp): life cycle, project kinds per workspace folder, text document sync.
package org.mule.weave.lsp

import java.io.File
import java.util.concurrent.{CompletableFuture, CopyOnWriteArrayList}

import org.eclipse.lsp4j._
import org.eclipse.lsp4j.services.{LanguageClient, LanguageClientAware, LanguageServer, TextDocumentService, WorkspaceService}
import org.mule.weave.extension.api.WeaveLanguageServerBuilder.TextDocumentTranslator
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService
import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.{DefaultProjectMetadata, ProjectKind, ProjectKindContext, ProjectKindFactory, Settings}
import org.mule.weave.lsp.services.{ClientLoggerFactory, DataWeaveToolingService, WorkspaceServiceContributor, WorkspaceServiceListener, WorkspaceServiceManager}
import org.mule.weave.lsp.utils.URLUtils
import org.mule.weave.lsp.vfs.ProjectFileSystemService

import scala.annotation.nowarn
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

class WeaveLanguageServer(projectKindFactory: ProjectKindFactory, protocolService: DataWeaveProtocolService,
                          workspaceServiceManager: WorkspaceServiceManager, jobManagerService: JobManagerService)
  extends LanguageServer with LanguageClientAware {

  @volatile private var client: LanguageClient = _
  @volatile private var initializationOptions: AnyRef = _
  @volatile private var started = false
  private val folders = new CopyOnWriteArrayList[String]()

  override def connect(languageClient: LanguageClient): Unit = {
    client = languageClient
    workspaceServiceManager.onLanguageClientConnected(languageClient)
    workspaceServiceManager.workspaceEditService().connect(languageClient)
    workspaceServiceManager.diagnosticsPublisherService().connect(languageClient)
  }

  private def loggerFactory(): ClientLoggerFactory = Option(workspaceServiceManager.clientLoggerFactory()).getOrElse(new ClientLoggerFactory(client))

  /** Opens each workspace folder (or the root uri) as a project, and follows later folder changes. */
  @nowarn("cat=deprecation")
  override def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = CompletableFuture.supplyAsync(() => {
    initializationOptions = params.getInitializationOptions
    Option(params.getWorkspaceFolders).map(_.asScala.map(_.getUri).toSeq).getOrElse(Option(params.getRootUri).toSeq).foreach(open)
    workspaceServiceManager.addWorkspaceServiceListeners(folderListener)
    new InitializeResult(capabilities())
  })

  /** Builds the folder's kind (falling back to the default kind), registers and starts it; a kind that can't be made is told to the client. */
  private def open(folderUri: String): Unit = URLUtils.toFile(folderUri).foreach(home => try {
    val kind = createKind(home)
    workspaceServiceManager.onProjectKindCreated(folderUri, kind, new WorkspaceServiceContributor {})
    folders.add(folderUri)
    loggerFactory().createLogger(classOf[WeaveLanguageServer]).logInfo(s"Workspace folder $folderUri opened as $kind")
    start(kind)
  } catch {
    case NonFatal(e) => loggerFactory().createLogger(classOf[WeaveLanguageServer]).logError(s"Workspace folder $folderUri can't be opened: ${e.getMessage}", e)
  })

  private def createKind(home: File): ProjectKind = {
    val metadata = new DefaultProjectMetadata(home, Settings(initializationOptions))
    val context = new ProjectKindContext(metadata, protocolService.getClient(), loggerFactory(), jobManagerService,
      workspaceServiceManager.workspaceEditService())
    projectKindFactory.createKind(context).getOrElse(projectKindFactory.createDefaultProjectKind(context))
  }

  private def start(kind: ProjectKind): Unit = {
    kind.initialize()
    if (started) kind.initialized()
  }

  private val folderListener = new WorkspaceServiceListener {
    override def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = {}

    /** A removed folder's kind is forgotten and shut down; an added folder is opened. */
    override def didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams): Unit = {
      params.getEvent.getRemoved.asScala.foreach(folder => {
        folders.remove(folder.getUri)
        workspaceServiceManager.onProjectKindRemoved(folder.getUri).foreach(_.shutdown())
      })
      params.getEvent.getAdded.asScala.foreach(folder => open(folder.getUri))
    }
  }

  /**
   * Only full text sync and command execution are advertised in this stub, whereas the DataWeave
   * language server also advertises editing features such as completion and hover.
   */
  protected def capabilities(): ServerCapabilities = {
    val capabilities = new ServerCapabilities()
    capabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
    capabilities.setExecuteCommandProvider(new ExecuteCommandOptions(workspaceServiceManager.commandManagerService().commandIds()))
    capabilities
  }

  private def kinds: Seq[ProjectKind] =
    folders.asScala.flatMap(workspaceServiceManager.projectKind(_)).toSeq ++ workspaceServiceManager.getStandaloneProjectKind()

  override def initialized(params: InitializedParams): Unit = {
    started = true
    kinds.foreach(_.initialized())
  }

  override def shutdown(): CompletableFuture[AnyRef] = CompletableFuture.supplyAsync(() => {
    workspaceServiceManager.removeWorkspaceServiceListeners(folderListener)
    kinds.foreach(_.shutdown())
    folders.asScala.foreach(workspaceServiceManager.onProjectKindRemoved)
    folders.clear()
    null
  })

  override def exit(): Unit = {}

  override def getWorkspaceService: WorkspaceService = workspaceServiceManager.workspaceService()

  /**
   * Only the four sync notifications are handled in this stub. Completion, hover and the other
   * requests fall to lsp4j's default methods, which throw UnsupportedOperationException, whereas
   * the DataWeave language server answers them.
   */
  private val textDocumentService = new TextDocumentService {
    override def didOpen(params: DidOpenTextDocumentParams): Unit =
      update(params.getTextDocument.getUri, Some(params.getTextDocument.getText))

    override def didChange(params: DidChangeTextDocumentParams): Unit =
      params.getContentChanges.asScala.lastOption.foreach(c => update(params.getTextDocument.getUri, Some(c.getText)))

    override def didSave(params: DidSaveTextDocumentParams): Unit = validate(params.getTextDocument.getUri)

    override def didClose(params: DidCloseTextDocumentParams): Unit = update(params.getTextDocument.getUri, None)
  }

  override def getTextDocumentService: TextDocumentService = textDocumentService

  /** Keeps the open document's text in the project's file system (None when closed), then validates it. */
  private def update(uri: String, content: Option[String]): Unit = {
    val fileUri = workspaceServiceManager.textDocumentTranslatorService().translate(uri)
    kindOf(uri).foreach(kind => {
      val fileSystem = kind.toolingService(classOf[ProjectFileSystemService])
      content match {
        case Some(text) => fileSystem.update(fileUri, text)
        case None => fileSystem.closed(fileUri)
      }
    })
    validate(uri)
  }

  private def validate(uri: String): Unit = {
    val fileUri = workspaceServiceManager.textDocumentTranslatorService().translate(uri)
    kindOf(uri).foreach(kind => kind.toolingService(classOf[DataWeaveToolingService]).validateAndPublish(fileUri, uri))
  }

  /** The kind of the folder holding the document; outside every folder, the standalone default kind (home: the document's folder). */
  private def kindOf(uri: String): Option[ProjectKind] = synchronized {
    val fileUri = workspaceServiceManager.textDocumentTranslatorService().translate(uri)
    workspaceServiceManager.projectKind(uri)
      .orElse(workspaceServiceManager.projectKinds().find(kind => URLUtils.isChildOf(fileUri, kind.projectMetadata().home())))
      .orElse(URLUtils.toFile(fileUri).map(file => {
        val kind = workspaceServiceManager.getStandaloneProjectKind().getOrElse(createKind(file.getParentFile))
        workspaceServiceManager.standaloneContribution(uri, kind, new WorkspaceServiceContributor {})
        start(kind)
        kind
      }))
  }
}

/** Switches of an embedded server and its optional custom uri scheme. */
case class EmbeddedLanguageServerConfiguration(id: String, supportsCodeActions: Boolean, supportsCodeLenses: Boolean,
                                               fileScheme: Option[String], textDocumentTranslator: Option[TextDocumentTranslator])

class EmbeddedWeaveLanguageServer(projectKindFactory: ProjectKindFactory, configuration: EmbeddedLanguageServerConfiguration,
                                  protocolService: DataWeaveProtocolService, workspaceServiceManager: WorkspaceServiceManager,
                                  jobManagerService: JobManagerService)
  extends WeaveLanguageServer(projectKindFactory, protocolService, workspaceServiceManager, jobManagerService) {

  workspaceServiceManager.textDocumentTranslatorService().setTranslator(configuration.fileScheme, configuration.textDocumentTranslator)

  override protected def capabilities(): ServerCapabilities = {
    val capabilities = super.capabilities()
    capabilities.setCodeActionProvider(configuration.supportsCodeActions)
    if (configuration.supportsCodeLenses) capabilities.setCodeLensProvider(new CodeLensOptions(false))
    capabilities
  }
}
