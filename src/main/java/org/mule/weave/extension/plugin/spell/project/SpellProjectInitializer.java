/*
 * Recognizes Spell projects and fills in their descriptor with fixed metadata. Each descriptor
 * gets both the generic DataWeave project nature and the Spell nature, so Spell projects match the
 * Spell factories as well as any that key on the DataWeave nature.
 */
package org.mule.weave.extension.plugin.spell.project;

import java.io.File;

import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.v2.utils.WeaveFile;

/**
 * Initializes Spell projects, recognized by weave files in their src folder.
 */
public class SpellProjectInitializer implements ProjectInitializer {

  public static final String SPELL_NATURE = Nature.nature("Spell");

  @Override
  public boolean supports(ProjectMetadata projectMetadata) {
    return isSpellProject(projectMetadata);
  }

  /**
   * True only when home/src exists and directly holds at least one entry whose name ends with the
   * weave file extension; subfolders of src are not searched.
   */
  private boolean isSpellProject(ProjectMetadata projectMetadata) {
    File home = projectMetadata.home();
    File srcFolder = new File(home, "src");
    if (!srcFolder.exists()) {
      return false;
    }
    // listFiles returns null when src is a plain file, and then the project is not a Spell
    // project.
    File[] files = srcFolder.listFiles((dir, name) -> name.endsWith(WeaveFile.fileExtension()));
    return files != null && files.length > 0;
  }

  @Override
  public ProjectDescriptor initialize(ProjectMetadata projectMetadata, ProjectDescriptorBuilder builder) {
    builder.name(projectMetadata.home().getName());
    builder.description("Spell Project");
    builder.version("1.0");
    builder.modelVersion("1.0");
    // The source is the home folder's URI, since Spell projects have no descriptor file.
    builder.source(projectMetadata.home().toURI());
    // Adds the DataWeave nature before the Spell one, so both apply to the project.
    builder.nature(Nature.DW_NATURE_PROJECT);
    builder.nature(SPELL_NATURE);
    return builder.build();
  }

  @Override
  public String getKind() {
    return "spell";
  }
}
