/*
 * Registers under the WeaveSampleBasedMetadataProviderService type and ignores the project
 * argument. Each returned service needs injectContext before initialize or metadata, because its
 * event bus, scenario manager and agent service fields are set only there.
 */
package org.mule.weave.extension.plugin.services.metadata;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.WeaveServiceFactory;
import org.mule.weave.extension.api.services.metadata.WeaveSampleBasedMetadataProviderService;

/**
 * Factory class to provide instances of {@link WeaveSampleBasedMetadataProviderService} for each project requiring metadata.
 */
@Singleton
public class SampleBasedMetadataProviderServiceFactory implements WeaveServiceFactory<WeaveSampleBasedMetadataProviderService> {
    @Override
    public Class<? super WeaveSampleBasedMetadataProviderService> associatedType() {
        return WeaveSampleBasedMetadataProviderService.class;
    }

    @Override
    public WeaveSampleBasedMetadataProviderService create(Project project) {
        return new SampleBasedMetadataProviderService();
    }
}
