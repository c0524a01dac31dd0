// Stand-in for the language server's per-project language services (org.mule.weave.lsp.services): documents, validation, scenarios, preview.
package org.mule.weave.lsp.services

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Optional
import java.util.concurrent.Executor

import org.eclipse.lsp4j.{Diagnostic, DiagnosticSeverity, Position, Range}
import org.mule.weave.extension.api.project.ProjectMetadata
import org.mule.weave.lsp.agent.WeaveAgentService
import org.mule.weave.lsp.extension.protocol.{DataWeaveProtocolClient, PreviewResult}
import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.project.components.Scenario
import org.mule.weave.lsp.utils.{InternalEventBus, VFUtils, WeaveDirectoryUtils}
import org.mule.weave.lsp.vfs.ProjectFileSystemService
import org.mule.weave.v2.completion.DataFormatDescriptorProvider
import org.mule.weave.v2.editor.{ValidationMessage, ValidationMessages, VirtualFile, VirtualFileSystem, WeaveDocumentToolingService}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.runtime.ScriptEvaluator
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters._

class DataWeaveToolingService(metadata: ProjectMetadata, vfs: VirtualFileSystem, diagnosticsPublisher: DiagnosticsPublisherService,
                              factory: WeaveToolingServiceFactory, executor: Executor) extends ToolingService {
  private val logger = LoggerFactory.getLogger(classOf[DataWeaveToolingService])
  private lazy val tooling = factory.create()

  def openDocument(uri: String): WeaveDocumentToolingService = tooling.open(uri)

  /** The document with the text the client has open, when it has. */
  def openInMemoryDocument(uri: String): WeaveDocumentToolingService = tooling.open(uri)

  def validate(uri: String, options: Optional[_]): ValidationMessages = openDocument(uri).validate()

  def toDiagnostics(messages: ValidationMessages): java.util.List[Diagnostic] =
    (messages.errorMessages.map(toDiagnostic(_, DiagnosticSeverity.Error)) ++
      messages.warningMessages.map(toDiagnostic(_, DiagnosticSeverity.Warning))).asJava

  private def toDiagnostic(message: ValidationMessage, severity: DiagnosticSeverity): Diagnostic = {
    val location = message.location
    val range = new Range(new Position(location.startPosition.line.max(0), location.startPosition.column.max(0)),
      new Position(location.endPosition.line.max(0), location.endPosition.column.max(0)))
    new Diagnostic(range, message.message.getMessage(), severity, "DataWeave")
  }

  /** Validates the project file (when the file system knows it) and publishes the diagnostics under the client's uri. */
  def validateAndPublish(fileUri: String, clientUri: String): Unit = executor.execute(() =>
    if (vfs.file(fileUri) != null) {
      try diagnosticsPublisher.publishDiagnostics(clientUri, toDiagnostics(validate(fileUri, Optional.empty())))
      catch {
        case e: Exception => logger.warn("Unable to validate " + fileUri, e)
      }
    })
}

/** Scenarios of a script through the project's SampleDataComponent; the active one is the first by name. */
class WeaveScenarioManagerService(toolingService: DataWeaveToolingService, workspaceEditService: WorkspaceEditService,
                                  client: DataWeaveProtocolClient, vfs: VirtualFileSystem) extends ToolingService {
  @volatile private var projectKind: ProjectKind = _

  override def initialize(kind: ProjectKind, eventBus: InternalEventBus): Unit = projectKind = kind

  def listScenarios(nameIdentifier: NameIdentifier): Array[Scenario] = projectKind.sampleDataManager().listScenarios(nameIdentifier)

  def searchScenarioByName(nameIdentifier: NameIdentifier, name: String): Option[Scenario] =
    projectKind.sampleDataManager().searchScenarioByName(nameIdentifier, name)

  def activeScenario(nameIdentifier: NameIdentifier): Option[Scenario] = listScenarios(nameIdentifier).sortBy(_.name).headOption

  /** The script's sample data folder, created when missing. */
  def sampleDataFolder(nameIdentifier: NameIdentifier, uri: Option[String]): File =
    projectKind.sampleDataManager().searchSampleDataFolderFor(nameIdentifier)
      .getOrElse(projectKind.sampleDataManager().createSampleDataFolderFor(nameIdentifier, uri))

  def scenarioOf(sampleDataFolder: File, scenarioName: String): File = new File(sampleDataFolder, scenarioName)

  def inputOf(scenarioFolder: File, inputFileName: String): File = new File(WeaveDirectoryUtils.inputsFolder(scenarioFolder), inputFileName)
}

/** Runs scripts with the stand-in evaluator over the active scenario's JSON inputs. */
class PreviewService(agent: WeaveAgentService, client: DataWeaveProtocolClient, toolingService: DataWeaveToolingService,
                     jobManagerService: JobManagerService) extends ToolingService {
  @volatile private var projectKind: ProjectKind = _

  override def initialize(kind: ProjectKind, eventBus: InternalEventBus): Unit = projectKind = kind

  def canRunPreview(file: VirtualFile): Boolean = VFUtils.isDWFile(file.url())

  def runPreview(fileUrl: String, nameIdentifier: NameIdentifier, content: String): PreviewResult =
    jobManagerService.execute[PreviewResult](_ => {
      val start = System.currentTimeMillis()
      val inputs = projectKind.toolingService(classOf[WeaveScenarioManagerService]).activeScenario(nameIdentifier).toSeq
        .flatMap(_.inputs()).filter(_.file.getName.endsWith(".json"))
        .map(i => i.name() -> Files.readString(i.file.toPath, StandardCharsets.UTF_8)).toMap
      // This stub evaluates the script in-process with ScriptEvaluator and never uses the agent
      // argument, whereas the language server's PreviewService runs previews through the weave
      // agent.
      try PreviewResult(fileUrl, success = true, ScriptEvaluator.evaluate(content, inputs), null, "application/json", System.currentTimeMillis() - start)
      catch {
        case e: Exception => PreviewResult(fileUrl, success = false, null, String.valueOf(e.getMessage), "application/json", System.currentTimeMillis() - start)
      }
    }, "Preview " + nameIdentifier, "Running preview of " + fileUrl)

  def showPreviewResult(result: PreviewResult): Unit = client.showPreviewResult(result)
}

/**
 * This stub's body is empty and adds nothing to DataFormatDescriptorProvider, whereas the language
 * server's class gets the data format descriptors from the weave agent.
 */
class AgentBasedDataFormatDescriptorProviderService(agent: WeaveAgentService) extends ToolingService with DataFormatDescriptorProvider

class DataWeaveTestService(client: DataWeaveProtocolClient, projectFileSystem: ProjectFileSystemService, loggerFactory: ClientLoggerFactory,
                           jobManagerService: JobManagerService, agent: WeaveAgentService, metadata: ProjectMetadata,
                           eventBus: InternalEventBus) extends ToolingService
