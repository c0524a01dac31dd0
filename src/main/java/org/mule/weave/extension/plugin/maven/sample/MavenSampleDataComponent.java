/*
 * Locates, creates and lists the per-mapping sample data folders that live under the project's
 * DataWeave test resource roots. injectContext must run first, because it sets the project kind
 * and metadata that every other method reads. Searching picks the first test resource root that
 * already holds a folder named after the identifier. Creation uses the first root, a fallback
 * under the project home, or a root resolved for a document URI. Listing turns each subdirectory
 * of the found folder into a Scenario, sorted by name.
 */
package org.mule.weave.extension.plugin.maven.sample;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import org.mule.weave.extension.api.exception.WeaveRuntimeException;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.components.SampleDataComponent;
import org.mule.weave.lsp.project.components.Scenario;
import org.mule.weave.lsp.services.TextDocumentTranslatorService;
import org.mule.weave.lsp.utils.WeaveDirectoryUtils;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

import scala.Option;

public class MavenSampleDataComponent implements SampleDataComponent, ProjectKindContextAware {

  /**
   * Both fields are set only by injectContext and are null until then, so earlier calls fail with
   * NullPointerException.
   */
  private ProjectKind projectKind;
  private ProjectMetadata projectMetadata;

  /**
   * Roots are tried in array order and the first existing match wins; nothing is created, and the
   * result is empty when no root has the folder.
   */
  @Override
  public Option<File> searchSampleDataFolderFor(NameIdentifier nameIdentifier) {
    // Determine the default DwTest content root path
    File[] options = WeaveDirectoryUtils.wtfResourcesTestFolder(projectKind.structure());
    // Try to resolve scenario folder for the customized dw
    Optional<File> first =
        Arrays.stream(options).map(dwtestFolder -> new File(dwtestFolder, WeaveDirectoryUtils.toFolderName(nameIdentifier)))
            .filter(File::exists).findFirst();
    if (first.isPresent()) {
      return Option.apply(first.get());
    } else {
      return Option.empty();
    }
  }

  @Override
  public File createSampleDataFolderFor(NameIdentifier nameIdentifier) {
    // orElse evaluates its argument eagerly, so projectMetadata.home() is called even when a root
    // exists. The fallback is src/test/<DW_TEST_RESOURCES> under the project home.
    File dwtestFolder = Arrays.stream(WeaveDirectoryUtils.wtfResourcesTestFolder(projectKind.structure()))
        .findFirst()
        .orElse(
            new File(new File(new File(projectMetadata.home(), "src"), "test"), WeaveDirectoryUtils.DW_TEST_RESOURCES()));
    // Create the sample data folder
    File sampleFolder = new File(dwtestFolder, WeaveDirectoryUtils.toFolderName(nameIdentifier));
    // Creates the folder with any missing parents; an existing folder is returned as is.
    sampleFolder.mkdirs();
    return sampleFolder;
  }

  /**
   * Without a URI this delegates to the single-argument version; with one, the root comes from the
   * test folders resolved for that file through the translator service, and there is no fallback,
   * so an empty result raises WeaveRuntimeException.
   */
  @Override
  public File createSampleDataFolderFor(NameIdentifier nameIdentifier, Option<String> uri) throws WeaveRuntimeException {
    if (uri.isEmpty()) {
      return createSampleDataFolderFor(nameIdentifier);
    } else {
      Optional<File> dwtestFolder =
          Arrays.stream(WeaveDirectoryUtils.wtfResourcesTestFolderForFile(projectKind.structure(),
                                                                          uri.get(),
                                                                          projectKind.toolingService(TextDocumentTranslatorService.class)))
              .findFirst();
      if (dwtestFolder.isEmpty()) {
        throw new WeaveRuntimeException("[MavenSampleDataComponent]: Unable to find resource file for uri: " + uri.get());
      }
      // Create the sample data folder
      File sampleFolder = new File(dwtestFolder.get(), WeaveDirectoryUtils.toFolderName(nameIdentifier));
      // The mkdirs result is ignored, so an already existing folder is returned unchanged.
      sampleFolder.mkdirs();
      return sampleFolder;
    }
  }

  /**
   * Only direct subdirectories become scenarios, each named after its folder; plain files are
   * ignored. A missing sample folder, or a null listFiles result, gives an empty array.
   */
  @Override
  public Scenario[] listScenarios(NameIdentifier nameIdentifier) {
    Option<Scenario[]> scenarios = searchSampleDataFolderFor(nameIdentifier).map(folder -> {
      File[] listFiles = folder.listFiles(File::isDirectory);
      return asStream(listFiles).map(file -> new Scenario(file, file.getName()))
          .sorted(Comparator.comparing(Scenario::name))
          .toArray(Scenario[]::new);
    });
    if (scenarios.isDefined()) {
      return scenarios.get();
    } else {
      return new Scenario[0];
    }
  }

  private static Stream<File> asStream(File[] listFiles) {
    if (listFiles == null) {
      // returns an empty stream if listFiles is null
      return Stream.empty();
    } else {
      return Arrays.stream(listFiles);
    }
  }

  @Override
  public Option<Scenario> searchScenarioByName(NameIdentifier nameIdentifier, String scenarioName) {
    // Matches the exact, case-sensitive folder name; because it goes through listScenarios, a
    // missing sample folder yields an empty result.
    Optional<Scenario> first = Arrays.stream(listScenarios(nameIdentifier)).filter(s -> s.file().getName().equals(scenarioName)).findFirst();
    if (first.isPresent()) {
      return Option.apply(first.get());
    } else {
      return Option.empty();
    }
  }

  /**
   * Must be called before any other method, since every lookup depends on these two fields.
   */
  @Override
  public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
    this.projectKind = projectKind;
    this.projectMetadata = context.projectMetadata();
  }

}
