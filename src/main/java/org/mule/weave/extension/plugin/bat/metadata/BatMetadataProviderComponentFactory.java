/*
 * Factory that gives BAT-nature projects a metadata provider which returns no metadata.
 */
package org.mule.weave.extension.plugin.bat.metadata;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.metadata.BaseMetadataProviderComponentFactory;
import org.mule.weave.extension.api.component.metadata.WeaveMetadataProviderComponent;
import org.mule.weave.lsp.bat.BatConstants;

@Singleton
public class BatMetadataProviderComponentFactory extends BaseMetadataProviderComponentFactory {

    public BatMetadataProviderComponentFactory() {
        // The BAT nature is the only value handed to the base factory.
        super(BatConstants.BAT_PROJECT_NATURE());
    }

    @Override
    public WeaveMetadataProviderComponent create(Project project) {
        // A fresh, stateless provider for each project.
        return new BatMetadataProviderComponent();
    }
}
