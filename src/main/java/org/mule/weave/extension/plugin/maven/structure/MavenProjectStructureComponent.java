/*
 * Builds the DataWeave project structure for a Maven build by loading the effective POM and,
 * through BuildModel, every module model it reaches. Each module gets a name and a POM descriptor
 * entry. Unless its packaging is "pom", it also gets main and test roots plus class and test-class
 * targets under target. injectContext registers a file-change listener that keeps the last built
 * structure, rebuilds it when a descriptor file changes, and fires a ProjectStructureChangedEvent
 * only when the module count differs.
 */
package org.mule.weave.extension.plugin.maven.structure;

import java.io.File;
import java.util.List;

import org.apache.maven.model.Model;
import org.eclipse.lsp4j.FileChangeType;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureBuilder;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.api.component.structure.WeaveRootKind;
import org.mule.weave.extension.api.component.structure.WeaveTargetKind;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.plugin.maven.resolver.MavenModelLoader;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModel;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModelFactory;
import org.mule.weave.extension.plugin.maven.utils.PomUtils;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.components.ProjectStructureHelper;
import org.mule.weave.lsp.project.events.ProjectStructureChangedEvent;
import org.mule.weave.lsp.services.events.FileChangedEvent;
import org.mule.weave.lsp.services.events.OnFileChanged;
import org.mule.weave.lsp.utils.URLUtils;
import org.mule.weave.lsp.utils.WeaveDirectoryUtils;

import scala.Option;

public class MavenProjectStructureComponent implements WeaveProjectStructureComponent, ProjectKindContextAware {

  /**
   * The packaging value that marks aggregator modules, also used as the descriptor kind.
   */
  private static final String POM = "pom";

  private final MavenModelLoader mavenModelLoader;
  private final Project project;

  public MavenProjectStructureComponent(MavenModelLoader mavenModelLoader,
                                        Project project) {
    this.mavenModelLoader = mavenModelLoader;
    this.project = project;
  }

  @Override
  public WeaveProjectStructure structure(ProjectMetadata metadata) {
    File pom = PomUtils.getPom(metadata.home());
    return doLoadModel(pom);
  }

  private WeaveProjectStructure doLoadModel(File pom) {
    Model effectiveModel = mavenModelLoader.effectiveModel(pom);
    // The loader is passed as a callback so BuildModelFactory loads the other module POMs with the
    // same effective-model logic as the root.
    BuildModel buildModel = BuildModelFactory.createBuildModel(effectiveModel, file -> mavenModelLoader.effectiveModel(file));
    WeaveProjectStructureBuilder builder = WeaveProjectStructure.builder();
    buildModel.getAllModels().stream().forEach(module -> createMavenModuleStructure(module, module.getModel().getProjectDirectory(), builder));
    return builder.build();
  }

  private void createMavenModuleStructure(BuildModel module, File moduleFolder, WeaveProjectStructureBuilder builder) {
    WeaveProjectStructureBuilder.ModuleStructureBuilder moduleBuilder = builder.addModule();
    moduleBuilder.withName(module.getModel().getArtifactId());
    moduleBuilder.addDescriptor(POM, module.getModel().getPomFile());
    // Modules with "pom" packaging contribute only a name and a descriptor, with no roots or
    // targets.
    if (!module.getModel().getPackaging().equals(POM)) {
      File targetDir = new File(moduleFolder, "target");
      addMainRootTo(moduleFolder, moduleBuilder);
      addTestRootTo(moduleFolder, moduleBuilder);
      // Compiled output maps to target/classes as CLASS and target/test-classes as TEST_CLASS.
      moduleBuilder.addTarget().addTargetDir(new File(targetDir, "classes")).withKind(WeaveTargetKind.CLASS);
      moduleBuilder.addTarget().addTargetDir(new File(targetDir, "test-classes")).withKind(WeaveTargetKind.TEST_CLASS);
    }
  }

  /**
   * Example: home /p gives sources /p/src/main/dw and /p/src/main/java and resources
   * /p/src/main/resources, in a MAIN root.
   */
  protected void addMainRootTo(File projectHome, WeaveProjectStructureBuilder.ModuleStructureBuilder module) {
    File mainDir = new File(projectHome, "src" + File.separator + "main");
    File mainSourceFolder = new File(mainDir, "dw");
    List<File> srcFolders = List.of(mainSourceFolder, new File(mainDir, "java"));
    List<File> resourceFolders = List.of(new File(mainDir, "resources"));
    WeaveProjectStructureBuilder.RootStructureBuilder rootStructureBuilder = module.addRoot();
    rootStructureBuilder.addSources(srcFolders);
    rootStructureBuilder.addResources(resourceFolders);
    rootStructureBuilder.withKind(WeaveRootKind.MAIN);
  }

  /**
   * The test root's only source folder is the DWTest folder under src/test, with
   * src/test/resources as resources.
   */
  protected void addTestRootTo(File projectHome, WeaveProjectStructureBuilder.ModuleStructureBuilder module) {
    File testDir = new File(projectHome, "src" + File.separator + "test");
    File testSourceFolder = new File(testDir, WeaveDirectoryUtils.DWTest_FOLDER());
    List<File> srcFolders = List.of(testSourceFolder);
    List<File> resourceFolders = List.of(new File(testDir, "resources"));
    WeaveProjectStructureBuilder.RootStructureBuilder rootStructureBuilder = module.addRoot();
    rootStructureBuilder.addSources(srcFolders);
    rootStructureBuilder.addResources(resourceFolders);
    rootStructureBuilder.withKind(WeaveRootKind.TEST);
  }

  @Override
  public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
    projectKind.eventBus().register(FileChangedEvent.FILE_CHANGED_EVENT(), new OnFileChanged() {

      // Init project file structure
      WeaveProjectStructure projectStructure = doLoadModel(PomUtils.getPom(project));

      @Override
      public void onFileChanged(String uri, FileChangeType changeType) {
        // Check if the change was a modification of a project descriptor file
        if (changeType.equals(FileChangeType.Changed) && ProjectStructureHelper.isAProjectDescriptorFile(uri, projectStructure)) {
          Option<File> maybeFile = URLUtils.toFile(uri);
          // A URI that cannot be turned into a file is skipped; otherwise the reload always reads
          // the project's POM, not the changed file.
          if (maybeFile.isDefined()) {
            // Reload the project structure
            WeaveProjectStructure newProjectStructure = doLoadModel(PomUtils.getPom(project));
            // Only the module count is compared, so a reload with the same count neither fires an
            // event nor replaces the snapshot. Example: going from 2 to 3 modules fires the event
            // with the old and new structures and stores the new one.
            if (projectStructure.modules().length != newProjectStructure.modules().length) {
              // The number of modules changed so we need to notify about the project structure change
              projectKind.eventBus().fire(new ProjectStructureChangedEvent(projectStructure, newProjectStructure));
              // And update current project structure
              projectStructure = newProjectStructure;
            }
          }
        }
      }
    });
  }
}
