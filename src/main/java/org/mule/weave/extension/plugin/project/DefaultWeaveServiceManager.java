/*
 * Collects, for a given project, the project's components that implement WeaveService, using the
 * injected component factories to learn which component types to ask for.
 */
package org.mule.weave.extension.plugin.project;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.component.ComponentLifecycle;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.WeaveService;

@Singleton
public class DefaultWeaveServiceManager implements WeaveServiceManager {

  @Inject(optional = true)
  private Set<ComponentFactory<?>> componentFactories = new HashSet<>();

  @Override
  public List<WeaveService> servicesFor(Project project) {
    return componentFactories.stream()
      .filter(cf -> WeaveService.class.isAssignableFrom(cf.associatedType()))
      .map(cf -> {
        // get() assumes the project holds a component for every matching factory type; an empty
        // Optional makes the whole call throw NoSuchElementException.
        Optional<? extends ComponentLifecycle> component = project.getComponent(cf.associatedType());
        return (WeaveService) component.get();
      }).collect(Collectors.toList());
  }
}
