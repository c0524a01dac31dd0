/*
 * Guice singleton factory that creates a MavenProjectStructureComponent for projects supporting
 * the MAVEN project-structure feature. It hands each new component the model loader taken from the
 * injected MavenManager.
 */
package org.mule.weave.extension.plugin.maven.structure;

import com.google.inject.Inject;

import javax.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.api.component.structure.BaseProjectStructureComponentFactory;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.plugin.maven.resolver.MavenManager;

@Singleton
public class MavenProjectStructureProviderFactory implements BaseProjectStructureComponentFactory {

  /**
   * A shared manager; each created component receives its model loader at creation time.
   */
  private final MavenManager mavenManager;

  @Inject
  public MavenProjectStructureProviderFactory(MavenManager mavenManager) {
    this.mavenManager = mavenManager;
  }

  /**
   * Checks feature "MAVEN" with kind PROJECT_STRUCTURE, while the sample-data factory checks
   * BUILD_COMPONENT instead.
   */
  public boolean applies(Project project) {
    return FeatureUtils.supports(new Feature("MAVEN", FeatureKind.PROJECT_STRUCTURE), project);
  }

  @Override
  public WeaveProjectStructureComponent create(Project project) {
    // A new component per call, bound to the given project.
    return new MavenProjectStructureComponent(mavenManager.getMavenModelLoader(), project);
  }
}
