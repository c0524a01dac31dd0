/*
 * Answers sample-data questions for a document URI by turning the URI into a name identifier
 * through the project file system service and passing it to the scenario manager service. Both
 * services are fetched in injectContext, so that call must come before any other method; until
 * then both fields are null and every lookup throws a NullPointerException. getInputSampleData
 * builds on getSampleDataFolder: folder, then scenario folder, then input file. Scala Option and
 * array results are turned into Java Optional and List values for callers.
 */
package org.mule.weave.extension.plugin.services.sample;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.weave.extension.api.services.sample.WeaveSampleDataResourcesService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.components.Scenario;
import org.mule.weave.lsp.services.WeaveScenarioManagerService;
import org.mule.weave.lsp.vfs.ProjectFileSystemService;

import scala.Option;

public class SampleDataResourcesBasedOnWeaveScenariosService implements WeaveSampleDataResourcesService,
        ProjectKindContextAware {

  /**
   * Set only by injectContext, which also sets the file system service below.
   */
  private WeaveScenarioManagerService weaveScenarioManagerService;
  private ProjectFileSystemService projectFileSystemService;

  @Override
  public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
    this.weaveScenarioManagerService = projectKind.toolingService(WeaveScenarioManagerService.class);
    this.projectFileSystemService = projectKind.toolingService(ProjectFileSystemService.class);
  }

  @Override
  public File getSampleDataFolder(String uri) {
    // Passes an empty Option as the scenario manager's second argument.
    return this.weaveScenarioManagerService.sampleDataFolder(this.projectFileSystemService.file(uri).getNameIdentifier(), Option.empty());
  }

  @Override
  public File getInputSampleData(String uri, String scenarioName, String inputFileName) {
    File scenarioFolder = this.weaveScenarioManagerService.scenarioOf(getSampleDataFolder(uri), scenarioName);
    return this.weaveScenarioManagerService.inputOf(scenarioFolder, inputFileName);
  }

  @Override
  public Optional<List<SampleInput>> getInputSamples(String uri, String scenarioName) {
    // Looks the scenario up by name among the scenarios known for this document's name identifier.
    Option<Scenario> maybeScenario = this.weaveScenarioManagerService.searchScenarioByName(this.projectFileSystemService.file(uri).getNameIdentifier(), scenarioName);
    if (maybeScenario.isEmpty()) {
      return Optional.empty();
    }

    // Each scenario input becomes a SampleInput holding its uri and name, in the same order.
    Option<List<SampleInput>> maybeSampleInput = maybeScenario.map(scenario -> Arrays.stream(scenario.inputs())
            .map(si -> new SampleInput(si.uri(), si.name()))
            .collect(Collectors.toList()));
    // get cannot fail here, because an empty scenario already returned above and map on a present
    // Option stays present.
    return Optional.of(maybeSampleInput.get());
  }

  @Override
  public List<String> listScenarios(String uri) {
    // Scenario names are returned in the scenario manager's order, and any repeated names are
    // kept.
    return Arrays.stream(this.weaveScenarioManagerService.listScenarios(this.projectFileSystemService.file(uri).getNameIdentifier()))
            .map(scenario -> scenario.name()).collect(Collectors.toList());
  }
}
