/*
 * Metadata provider for BAT projects that never supplies context metadata: every file gets an
 * empty result.
 */
package org.mule.weave.extension.plugin.bat.metadata;

import java.util.Optional;

import org.mule.weave.extension.api.component.metadata.WeaveMetadataProviderComponent;
import org.mule.weave.extension.api.filesystem.VirtualFile;
import org.mule.weave.extension.api.metadata.ContextMetadata;

public class BatMetadataProviderComponent implements WeaveMetadataProviderComponent {

    @Override
    public Optional<ContextMetadata> metadata(VirtualFile virtualFile) {
        // Returned for every file, whatever its content or path.
        return Optional.empty();
    }
}
