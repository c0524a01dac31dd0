// Stand-in for the language server's agent (org.mule.weave.lsp.agent): data formats and types inferred from scenario samples.
package org.mule.weave.lsp.agent

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.{CompletableFuture, Executor}

import org.mule.weave.extension.api.project.ProjectMetadata
import org.mule.weave.lsp.project.components.Scenario
import org.mule.weave.lsp.services.{ClientLoggerFactory, DataWeaveToolingService, ToolingService, WeaveScenarioManagerService}
import org.mule.weave.v2.completion.DataFormatDescriptor
import org.mule.weave.v2.ts.WeaveType

case class WeaveTypeBind(name: String, wtype: WeaveType)

class SettingsBasedAgentClasspathResolver(metadata: ProjectMetadata)

class WeaveAgentService(toolingService: DataWeaveToolingService, executor: Executor, loggerFactory: ClientLoggerFactory,
                        metadata: ProjectMetadata, scenarioService: WeaveScenarioManagerService,
                        classpathResolver: SettingsBasedAgentClasspathResolver) extends ToolingService {

  private def isJson(file: File): Boolean = file.getName.endsWith(".json")

  private def typeOf(file: File): WeaveType = WeaveType.inferFromJson(Files.readString(file.toPath, StandardCharsets.UTF_8))

  /** The formats the stand-in evaluator reads and writes. */
  def definedDataFormats(): CompletableFuture[Array[DataFormatDescriptor]] =
    // This stub returns a fixed list with JSON as the only format, whereas the DataWeave language
    // server asks its running agent for the formats it supports.
    CompletableFuture.completedFuture(Array(DataFormatDescriptor(Some("json"), "application/json", Array.empty, Array.empty)))

  /** The structural type of each JSON input of the scenario; empty when it has none. */
  def inferInputMetadataForScenario(scenario: Scenario): CompletableFuture[Option[Array[WeaveTypeBind]]] = CompletableFuture.supplyAsync(() => {
    val binds = scenario.inputs().filter(i => isJson(i.file)).map(i => WeaveTypeBind(i.name(), typeOf(i.file)))
    Option(binds).filter(_.nonEmpty)
  }, executor)

  def inferOutputMetadataForScenario(scenario: Scenario): CompletableFuture[Option[WeaveType]] =
    CompletableFuture.supplyAsync(() => scenario.expected().filter(isJson).map(typeOf), executor)
}
