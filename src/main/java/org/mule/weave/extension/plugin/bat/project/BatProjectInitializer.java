/*
 * Recognises a BAT project by a bat.yaml or bat.yml file in its home directory and fills a project
 * descriptor for it. supports and initialize both find the file through the same helper, so
 * initialize expects supports to have returned true first.
 */
package org.mule.weave.extension.plugin.bat.project;

import java.io.File;
import java.util.Optional;

import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.lsp.bat.BatConstants;

public class BatProjectInitializer implements ProjectInitializer {

  @Override
  public boolean supports(ProjectMetadata projectMetadata) {
    return getBatProjectFile(projectMetadata).isPresent();
  }

  /**
   * Checks bat.yaml first, so when both files exist the .yaml file wins; returns empty when
   * neither exists.
   */
  private static Optional<File> getBatProjectFile(ProjectMetadata projectMetadata) {
    File home = projectMetadata.home();
    File batYaml = new File(home, "bat.yaml");
    File batYml = new File(home, "bat.yml");

    if (batYaml.exists()) {
      return Optional.of(batYaml);
    } else if (batYml.exists()) {
      return Optional.of(batYml);
    } else {
      return Optional.empty();
    }
  }

  @Override
  public ProjectDescriptor initialize(ProjectMetadata projectMetadata, ProjectDescriptorBuilder builder) {
    // The project name is the last segment of the home path; for example, home /work/orders gives
    // the name orders.
    builder.name(projectMetadata.home().getName());
    builder.description("Bat Project");
    builder.version("1.0");
    builder.modelVersion("1.0");
    // Throws IllegalStateException if neither file exists, for example when the file was removed
    // between supports and initialize.
    builder.source(getBatProjectFile(projectMetadata).orElseThrow(() -> new IllegalStateException("There should be a bat project file. This is probably a bug.")).toURI());
    // The BAT feature descriptor factory checks for this nature.
    builder.nature(BatConstants.BAT_PROJECT_NATURE());
    return builder.build();
  }

  @Override
  public String getKind() {
    return "bat";
  }
}
