/*
 * Default factory that gives every project a dependency component which resolves the native module
 * list.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.lsp.project.WeaveArtifacts;

@Singleton
public class DefaultDependencyComponentFactory implements ComponentFactory<DefaultDependencyComponent> {

  @Override
  public Class<? super DefaultDependencyComponent> associatedType() {
    return DefaultDependencyComponent.class;
  }

  public boolean applies(Project project) {
    // Accepts any project.
    return true;
  }

  @Override
  public DefaultDependencyComponent create(Project project) {
    // A new component per project, since each one holds per-project state such as its resolved
    // artifacts.
    return new DefaultDependencyComponent(WeaveArtifacts.NATIVE_MODULES());
  }
}
