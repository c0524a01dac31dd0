/*
 * Guice singleton factory that supplies a MavenSampleDataComponent for projects that declare the
 * MAVEN build-component feature.
 */
package org.mule.weave.extension.plugin.maven.sample;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.lsp.project.components.SampleDataComponent;

@Singleton
public class MavenSampleDataComponentFactory implements ComponentFactory<SampleDataComponent> {

  @Override
  public Class<? super SampleDataComponent> associatedType() {
    return SampleDataComponent.class;
  }

  /**
   * Applies only when the project supports feature "MAVEN" with kind BUILD_COMPONENT.
   */
  public boolean applies(Project project) {
    return FeatureUtils.supports(new Feature("MAVEN", FeatureKind.BUILD_COMPONENT), project);
  }

  @Override
  public SampleDataComponent create(Project project) {
    // A fresh component on every call with no shared state; it still needs injectContext before
    // use.
    return new MavenSampleDataComponent();
  }


}
