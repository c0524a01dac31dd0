/*
 * Guice singleton registered for the MappingService type. Each create returns a new
 * DefaultMappingService that still needs injectContext, and the project argument is not used.
 */
package org.mule.weave.extension.plugin.services.mapping;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.WeaveServiceFactory;
import org.mule.weave.extension.api.services.mapping.MappingService;

@Singleton
public class DefaultMappingServiceFactory implements WeaveServiceFactory<MappingService> {

    @Override
    public Class<? super MappingService> associatedType() {
        return MappingService.class;
    }

    @Override
    public MappingService create(Project project) {
        return new DefaultMappingService();
    }
}
