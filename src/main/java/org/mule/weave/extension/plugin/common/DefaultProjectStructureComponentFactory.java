/*
 * Default factory that accepts every project and returns a new structure component, which places
 * sources under the home's src folder.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

@Singleton
public class DefaultProjectStructureComponentFactory implements ComponentFactory<DefaultProjectStructureComponent> {

  @Override
  public Class<? super DefaultProjectStructureComponent> associatedType() {
    return DefaultProjectStructureComponent.class;
  }

  public boolean applies(Project project) {
    return true;
  }

  @Override
  public DefaultProjectStructureComponent create(Project project) {
    // The component keeps no state, so creating a new one per call costs little.
    return new DefaultProjectStructureComponent();
  }
}
