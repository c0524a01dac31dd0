/*
 * Detects SFDX projects and fills in their project descriptor with fixed metadata and the SFDX
 * nature. Other SFDX factories check for that nature before they apply.
 */
package org.mule.weave.extension.plugin.sfdc.project;

import java.io.File;

import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.api.project.ProjectMetadata;

/**
 * Initializes SFDX projects, recognized by their sfdx-project.json descriptor.
 */
public class SFDXProjectInitializer implements ProjectInitializer {

  /**
   * Shared with the SFDX dependency and feature factories, which test for it with hasNature.
   */
  public static final String SFDX_NATURE = Nature.nature("SFDX");

  @Override
  public boolean supports(ProjectMetadata projectMetadata) {
    File projectHome = projectMetadata.home();
    // Checks only that the path exists, so a directory with that name also counts.
    return getProjectDescriptor(projectHome).exists();
  }

  private static File getProjectDescriptor(File projectHome) {
    return new File(projectHome, "sfdx-project.json");
  }

  @Override
  public ProjectDescriptor initialize(ProjectMetadata projectMetadata, ProjectDescriptorBuilder builder) {
    // The name is the last segment of the home path, so a home of /work/my-app gives "my-app".
    builder.name(projectMetadata.home().getName());
    builder.description("SFDX Project");
    builder.version("1.0");
    builder.modelVersion("1.0");
    // Unlike Spell projects, whose source is the home folder, the source here is the descriptor
    // file's URI.
    builder.source(getProjectDescriptor(projectMetadata.home()).toURI());
    builder.nature(SFDX_NATURE);
    return builder.build();
  }

  @Override
  public String getKind() {
    return "salesforce";
  }
}
