/*
 * Recognizes a directory as a Maven project for a DataWeave library and builds its project
 * descriptor from the POM. supports loads the root pom.xml together with any models
 * BuildModelFactory pulls in, and accepts the project when any of them has dw-library packaging.
 * initialize then reads the root effective model and fills the builder, tagging the project with
 * both the DataWeave and the Maven nature.
 */
package org.mule.weave.extension.plugin.maven.project;

import com.google.inject.Inject;

import java.io.File;

import org.apache.maven.model.Model;
import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.plugin.maven.resolver.MavenManager;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModel;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModelFactory;

public class MavenProjectInitializer implements ProjectInitializer {

    /**
     * Nature tag that initialize adds and MavenFeatureDescriptorComponentFactory checks for.
     */
    public static final String MAVEN_NATURE = Nature.nature("MAVEN");

    private MavenManager mavenManager;

    @Inject
    public MavenProjectInitializer(MavenManager mavenManager) {
        this.mavenManager = mavenManager;
    }

    @Override
    public boolean supports(ProjectMetadata projectMetadata) {
        File pomFile = getPomFile(projectMetadata.home());
        // A missing pom.xml means not supported, while a POM that fails to load raises
        // IllegalArgumentException instead of returning false, so a broken POM is reported rather
        // than skipped.
        if (pomFile.exists()) {
            try {
                BuildModel buildModel = buildModel(pomFile);
                return isWeavePom(buildModel);
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("Project has a pom file but there was an error while loading POM model from file: '%s', project is not supported by the Maven initializer.", pomFile.getAbsolutePath()), e);
            }
        }
        return false;
    }

    private BuildModel buildModel(File pomFile) {
        Model rootModel = this.mavenManager.getMavenModelLoader().effectiveModel(pomFile);
        return BuildModelFactory.createBuildModel(rootModel, (f) -> this.mavenManager.getMavenModelLoader().effectiveModel(f));
    }


    private static File getPomFile(File home) {
        return new File(home, "pom.xml");
    }

    private static boolean isWeavePom(BuildModel buildModel) {
        // Matches on any loaded model, so a root POM with other packaging still qualifies when one
        // of its loaded models is a dw-library.
        return buildModel.getAllModels().stream().filter(m -> "dw-library".equals(m.getModel().getPackaging())).findFirst().isPresent();
    }

    @Override
    public ProjectDescriptor initialize(ProjectMetadata projectMetadata, ProjectDescriptorBuilder builder) {
        File pomFile = getPomFile(projectMetadata.home());
        try {
            Model model = this.mavenManager.getMavenModelLoader().effectiveModel(pomFile);
            // The project name comes from the home directory name, not from the POM.
            builder.name(projectMetadata.home().getName());
            builder.description(model.getDescription());
            builder.version(model.getVersion());
            builder.modelVersion(model.getModelVersion());
            builder.source(pomFile.toURI());
            builder.nature(Nature.DW_NATURE_PROJECT);
            builder.nature(MAVEN_NATURE);
            return builder.build();
        } catch (Exception e) {
            // Any failure while loading the model or building the descriptor is rethrown with the
            // POM path attached.
            throw new RuntimeException(String.format("Couldn't initialize Maven project from pom file: %s", pomFile.getAbsolutePath()),e);
        }
    }

    @Override
    public String getKind() {
        // Same packaging string that isWeavePom looks for.
        return "dw-library";
    }
}
