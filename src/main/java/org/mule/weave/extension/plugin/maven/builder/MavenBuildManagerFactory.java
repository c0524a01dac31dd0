/*
 * Creates Maven build components for projects that declare the MAVEN build-component feature. A
 * caller uses applies to check the feature, and create finds the project's POM through PomUtils
 * and pairs it with the injected Maven runner. A component made here still needs injectContext
 * before it can build.
 */
package org.mule.weave.extension.plugin.maven.builder;

import com.google.inject.Inject;

import java.io.File;

import javax.inject.Singleton;

import org.mule.dx.platform.api.maven.Maven;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.builder.BaseBuildManagerComponentFactory;
import org.mule.weave.extension.api.component.builder.WeaveBuildComponent;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.plugin.maven.utils.PomUtils;

@Singleton
public class MavenBuildManagerFactory implements BaseBuildManagerComponentFactory {
    private Maven maven;

    @Inject
    public MavenBuildManagerFactory(Maven maven) {
        this.maven = maven;
    }

    @Override
    public Class<? super WeaveBuildComponent> associatedType() {
        // Reports WeaveBuildComponent as the component type this factory produces.
        return WeaveBuildComponent.class;
    }

    public boolean applies(Project project) {
        return FeatureUtils.supports(new Feature("MAVEN", FeatureKind.BUILD_COMPONENT), project);
    }

    @Override
    public WeaveBuildComponent create(Project project) {
        // create does not call applies, so it assumes the project has already passed that check.
        File pom = PomUtils.getPom(project);
        return new MavenBuildComponent(maven, pom);
    }
}
