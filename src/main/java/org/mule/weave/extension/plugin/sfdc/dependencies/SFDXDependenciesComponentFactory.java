package org.mule.weave.extension.plugin.sfdc.dependencies;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.dependency.BaseDependencyComponentFactory;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.plugin.common.DefaultDependencyComponent;
import org.mule.weave.lsp.project.WeaveArtifacts;

@Singleton
public class SFDXDependenciesComponentFactory implements BaseDependencyComponentFactory {

  /**
   * Builds the SFDX nature from the same name as SFDXProjectInitializer.SFDX_NATURE, so both
   * checks match the same projects.
   */
  public boolean applies(Project project) {
    return project.hasNature(Nature.nature("SFDX"));
  }

  @Override
  public WeaveDependencyComponent create(Project project) {
    // Every SFDX project gets the basic modules as its dependencies.
    return new DefaultDependencyComponent(WeaveArtifacts.BASIC_MODULES());
  }
}
