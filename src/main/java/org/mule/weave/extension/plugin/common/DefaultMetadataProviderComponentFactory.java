/*
 * Creates the default metadata provider for any project and wires it to the project's registered
 * sample-based metadata service.
 */
package org.mule.weave.extension.plugin.common;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.metadata.WeaveSampleBasedMetadataProviderService;

@Singleton
public class DefaultMetadataProviderComponentFactory implements ComponentFactory<DefaultMetadataProviderComponent> {

  @Override
  public Class<? super DefaultMetadataProviderComponent> associatedType() {
    return DefaultMetadataProviderComponent.class;
  }

  public boolean applies(Project project) {
    return true;
  }

  @Override
  public DefaultMetadataProviderComponent create(Project project) {
    // Throws RuntimeException naming the missing service class if the project has none registered,
    // so creation fails instead of producing a provider with no service.
    final WeaveSampleBasedMetadataProviderService serviceProvider = project.getComponent(WeaveSampleBasedMetadataProviderService.class)
            .orElseThrow(() -> new RuntimeException("Unable to find: `" + WeaveSampleBasedMetadataProviderService.class + "` component registered."));
    return new DefaultMetadataProviderComponent(serviceProvider);
  }
}
