/*
 * Gives SFDX projects a dependency component built from the basic weave modules. Factory selection
 * goes through applies, which checks for the SFDX nature set by SFDXProjectInitializer.
 */
package org.mule.weave.extension.plugin.sfdc.dependencies;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.dependency.BaseDependencyComponentFactory;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.plugin.common.DefaultDependencyComponent;
import org.mule.weave.extension.plugin.sfdc.project.SFDXProjectInitializer;
import org.mule.weave.lsp.project.WeaveArtifacts;

@Singleton
public class SFDXDependenciesComponentFactory implements BaseDependencyComponentFactory {

  public boolean applies(Project project) {
    // True only for projects whose descriptor carries the nature that
    // SFDXProjectInitializer.initialize adds.
    return project.hasNature(SFDXProjectInitializer.SFDX_NATURE);
  }

  @Override
  public WeaveDependencyComponent create(Project project) {
    // Every SFDX project gets the same fixed module set, whatever the project's own descriptor
    // holds.
    return new DefaultDependencyComponent(WeaveArtifacts.BASIC_MODULES());
  }
}
