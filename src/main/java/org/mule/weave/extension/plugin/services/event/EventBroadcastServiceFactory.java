/*
 * Creates event broadcast services that all share the one platform bus injected under the name
 * dwbus.
 */
package org.mule.weave.extension.plugin.services.event;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.services.WeaveServiceFactory;

@Singleton
public class EventBroadcastServiceFactory implements WeaveServiceFactory<EventBroadcastService> {

    @Inject
    @Named("dwbus")
    private IEventBus dwEventBus;

    @Override
    public Class<? super EventBroadcastService> associatedType() {
        return EventBroadcastService.class;
    }

    /**
     * The project is ignored. The new service still needs injectContext before initialize can
     * register its listeners.
     */
    @Override
    public EventBroadcastService create(Project project) {
        return new EventBroadcastService(this.dwEventBus);
    }
}
