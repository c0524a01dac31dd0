/*
 * Relays the project's internal lifecycle events onto the platform event bus. injectContext takes
 * the internal bus from the project kind. initialize then registers listeners that wrap the
 * project metadata of each started or stopped event in the matching API event and fire it on the
 * platform bus.
 */
package org.mule.weave.extension.plugin.services.event;

import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.services.WeaveService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.events.OnProjectStarted;
import org.mule.weave.lsp.project.events.OnProjectStopped;
import org.mule.weave.lsp.project.events.ProjectStartedEvent;
import org.mule.weave.lsp.project.events.ProjectStoppedEvent;
import org.mule.weave.lsp.utils.InternalEventBus;

public class EventBroadcastService implements WeaveService, ProjectKindContextAware {

    private final IEventBus dwEventBus;

    /**
     * Null until injectContext runs. initialize dereferences it, so calling initialize first
     * throws a NullPointerException.
     */
    private InternalEventBus eventBus;

    public EventBroadcastService(IEventBus dwEventBus) {
        this.dwEventBus = dwEventBus;
    }

    @Override
    public void initialize() {
        //Register own events
        eventBus.register(ProjectStartedEvent.PROJECT_STARTED(), (OnProjectStarted) projectMetadata -> this.dwEventBus.fireEvent(new org.mule.weave.extension.api.events.ProjectStartedEvent(projectMetadata)));
        // Stopped events follow the same pattern and pass the project metadata through unchanged.
        eventBus.register(ProjectStoppedEvent.PROJECT_STOPPED(), (OnProjectStopped) projectMetadata -> this.dwEventBus.fireEvent(new org.mule.weave.extension.api.events.ProjectStoppedEvent(projectMetadata)));
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        this.eventBus = projectKind.eventBus();
    }
}
