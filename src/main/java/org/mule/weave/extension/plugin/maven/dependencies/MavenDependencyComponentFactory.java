/*
 * Guice singleton that builds a MavenDependencyComponent for projects whose dependency manager is
 * Maven. The component is given the project's POM file, its MavenDependencyModelManager component
 * and the model loader shared through MavenManager.
 */
package org.mule.weave.extension.plugin.maven.dependencies;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;

import org.mule.dx.platform.api.maven.MavenDependencyModelManager;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.dependency.BaseDependencyComponentFactory;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.plugin.maven.resolver.MavenManager;
import org.mule.weave.extension.plugin.maven.utils.PomUtils;

@Singleton
public class MavenDependencyComponentFactory implements BaseDependencyComponentFactory {

    private MavenManager mavenManager;

    @Inject
    public MavenDependencyComponentFactory(MavenManager mavenManager) {
        this.mavenManager = mavenManager;
    }

    /**
     * True when the project supports the MAVEN feature of kind DEPENDENCY_MANAGER, one of the four
     * features MavenFeatureDescriptorComponentFactory declares.
     */
    public boolean applies(Project project) {
        return FeatureUtils.supports(new Feature("MAVEN", FeatureKind.DEPENDENCY_MANAGER), project);
    }

    @Override
    public WeaveDependencyComponent create(Project project) {
        File pom = PomUtils.getPom(project);

        // A project without a MavenDependencyModelManager component fails here with
        // IllegalStateException instead of producing a component.
        return new MavenDependencyComponent(project.getName(),
                pom,
                (MavenDependencyModelManager) project.getComponent(MavenDependencyModelManager.class).
                        orElseThrow(() -> new IllegalStateException("There should be a "+MavenDependencyModelManager.class.getSimpleName()+" component defined. This is probably a bug.")),
                mavenManager.getMavenModelLoader());
    }
}
