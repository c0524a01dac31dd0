/*
 * Metadata provider that passes each lookup to a sample-based metadata service given at
 * construction and adds no logic of its own.
 */
package org.mule.weave.extension.plugin.common;

import java.util.Optional;

import org.mule.weave.extension.api.component.metadata.WeaveMetadataProviderComponent;
import org.mule.weave.extension.api.filesystem.VirtualFile;
import org.mule.weave.extension.api.metadata.ContextMetadata;
import org.mule.weave.extension.api.services.metadata.WeaveSampleBasedMetadataProviderService;

public class DefaultMetadataProviderComponent implements WeaveMetadataProviderComponent {

  /**
   * Set once by the constructor; the factory takes it from the project's registered components.
   */
  private final WeaveSampleBasedMetadataProviderService metadataProviderService;

  public DefaultMetadataProviderComponent(WeaveSampleBasedMetadataProviderService metadataProviderService) {
    this.metadataProviderService = metadataProviderService;
  }

  @Override
  public Optional<ContextMetadata> metadata(VirtualFile virtualFile) {
    // The service's Optional result is returned unchanged.
    return metadataProviderService.metadata(virtualFile);
  }
}
