// Stand-in for the language server's workspace commands (org.mule.weave.lsp.commands): preview, input samples, contributed commands, text edits.
package org.mule.weave.lsp.commands

import java.io.File
import java.util.concurrent.CompletableFuture

import com.google.gson.{JsonElement, JsonPrimitive}
import org.eclipse.lsp4j.{Command, ExecuteCommandParams, Position, Range, TextEdit}
import org.eclipse.lsp4j.services.LanguageClient
import org.mule.weave.extension.api.extension.command.WeaveCommand
import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.services.{PreviewService, WeaveScenarioManagerService, WorkspaceServiceManager}
import org.mule.weave.lsp.utils.{URLUtils, WeaveDirectoryUtils}
import org.mule.weave.v2.editor.WeaveDocumentToolingService
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

import scala.jdk.CollectionConverters._

/** The built-in commands plus the contributed ones; each runs as a job. */
class CommandManagerService(jobManagerService: JobManagerService, workspaceServiceManager: WorkspaceServiceManager,
                            customCommands: Array[WeaveCommand]) {
  @volatile private var client: LanguageClient = _

  private val commands: Seq[WeaveCommand] =
    // Only the preview and input-sample commands are built in here, next to the contributed ones,
    // whereas the DataWeave language server registers more, such as commands that run tests.
    Seq(new RunPreviewCommand(workspaceServiceManager), new CreateInputSampleCommand(workspaceServiceManager)) ++ customCommands

  def connect(languageClient: LanguageClient): Unit = client = languageClient

  def commandIds(): java.util.List[String] = commands.map(_.commandId()).asJava

  def execute(params: ExecuteCommandParams): CompletableFuture[AnyRef] = commands.find(_.commandId() == params.getCommand) match {
    case Some(command) => jobManagerService.schedule[AnyRef](_ => command.execute(params), params.getCommand, "Executing command " + params.getCommand)
    case None => CompletableFuture.failedFuture(new IllegalArgumentException("Unknown command: " + params.getCommand))
  }
}

object Commands {
  /** The i-th argument as text (arguments arrive as gson values over JSON-RPC); null when missing. */
  def argument(params: ExecuteCommandParams, i: Int): String =
    Option(params.getArguments).filter(_.size() > i).map(_.get(i)).map {
      case p: JsonPrimitive => p.getAsString
      case e: JsonElement if e.isJsonNull => null
      case v => String.valueOf(v)
    }.orNull

  def kindOf(workspaceServiceManager: WorkspaceServiceManager, uri: String): Option[ProjectKind] =
    Option(uri).map(workspaceServiceManager.projectKind).getOrElse(workspaceServiceManager.projectKinds().headOption)
}

/** Runs the script at the uri and shows the result in the client; with sync the result is also returned. */
class RunPreviewCommand(workspaceServiceManager: WorkspaceServiceManager) extends WeaveCommand {
  override def commandId(): String = RunPreviewCommand.COMMAND_ID

  override def execute(params: ExecuteCommandParams): AnyRef = {
    val uri = Commands.argument(params, 0)
    val sync = "true" == Commands.argument(params, 1)
    Commands.kindOf(workspaceServiceManager, uri).flatMap(kind => Option(kind.vfs().file(uri)).map(file => {
      val previewService = kind.toolingService(classOf[PreviewService])
      val result = previewService.runPreview(uri, file.getNameIdentifier(), file.read())
      previewService.showPreviewResult(result)
      if (sync) result else null
    })).orNull
  }
}

object RunPreviewCommand {
  val COMMAND_ID = "dw.runPreview"

  def createCommand(uri: String, sync: Boolean): Command =
    new Command("Run Preview", COMMAND_ID, java.util.List.of[AnyRef](uri, java.lang.Boolean.valueOf(sync)))
}

/** Creates an (empty) input file in a scenario of a script and returns its uri. */
class CreateInputSampleCommand(workspaceServiceManager: WorkspaceServiceManager) extends WeaveCommand {
  override def commandId(): String = CreateInputSampleCommand.COMMAND_ID

  override def execute(params: ExecuteCommandParams): AnyRef = {
    val Seq(nameIdentifier, scenarioName, uri, inputName, inputFileName) = (0 to 4).map(Commands.argument(params, _))
    Commands.kindOf(workspaceServiceManager, uri).map(kind => {
      val scenarios = kind.toolingService(classOf[WeaveScenarioManagerService])
      val scenario = scenarios.scenarioOf(scenarios.sampleDataFolder(NameIdentifier(nameIdentifier), Option(uri)), scenarioName)
      val input = new File(WeaveDirectoryUtils.inputsFolder(scenario), Option(inputFileName).getOrElse(Option(inputName).getOrElse("payload") + ".json"))
      input.getParentFile.mkdirs()
      input.createNewFile()
      URLUtils.toLSPUrl(input)
    }).orNull
  }
}

object CreateInputSampleCommand {
  val COMMAND_ID = "dw.createInputSample"

  def createCommand(nameIdentifier: String, nameOfScenario: String, maybeUri: String, maybeInputName: String, mayBeInputFileName: String): Command =
    new Command("Create Input Sample", COMMAND_ID, java.util.Arrays.asList[AnyRef](nameIdentifier, nameOfScenario, maybeUri, maybeInputName, mayBeInputFileName))
}

/** Collects offset-based replacements on a document as LSP text edits. */
class LSPWeaveTextDocument(document: WeaveDocumentToolingService) {
  private val textEdits = new java.util.ArrayList[TextEdit]()

  private def positionOf(offset: Int): Position = {
    val before = document.content.substring(0, offset.min(document.content.length))
    new Position(before.count(_ == '\n'), before.length - before.lastIndexOf('\n') - 1)
  }

  def replace(start: Int, end: Int, text: String): Unit = textEdits.add(new TextEdit(new Range(positionOf(start), positionOf(end)), text))

  def edits(): java.util.List[TextEdit] = textEdits
}
