/*
 * Lifecycle component that returns the input and output types for a virtual file, or empty when it
 * has none.
 */
package org.mule.weave.extension.api.component.metadata;

import java.util.Optional;

import org.mule.dx.platform.api.component.ComponentLifecycle;
import org.mule.weave.extension.api.filesystem.VirtualFile;
import org.mule.weave.extension.api.metadata.ContextMetadata;

public interface WeaveMetadataProviderComponent extends ComponentLifecycle {

    Optional<ContextMetadata> metadata(VirtualFile virtualFile);
}
