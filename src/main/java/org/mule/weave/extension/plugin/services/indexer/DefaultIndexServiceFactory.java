/*
 * Guice singleton that supplies the index service for projects. Each create call returns a new
 * DefaultIndexService, and every such service shares the one extensions manager and the event bus
 * bound under the name dwbus.
 */
package org.mule.weave.extension.plugin.services.indexer;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.services.WeaveServiceFactory;
import org.mule.weave.extension.api.services.indexer.IndexService;
import org.mule.weave.extension.plugin.project.ProjectExtensionsManager;

@Singleton
public class DefaultIndexServiceFactory implements WeaveServiceFactory<IndexService> {

    private ProjectExtensionsManager extensionsManager;
    private final IEventBus eventBus;

    @Inject
    public DefaultIndexServiceFactory(ProjectExtensionsManager extensionsManager, @Named("dwbus") IEventBus eventBus) {
        this.extensionsManager = extensionsManager;
        this.eventBus = eventBus;
    }

    @Override
    public Class<? super IndexService> associatedType() {
        return IndexService.class;
    }

    @Override
    public IndexService create(Project project) {
        // The new service indexes nothing until injectContext, initialize and initialized have
        // been called on it.
        return new DefaultIndexService(extensionsManager, project, eventBus);
    }
}
