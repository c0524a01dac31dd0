// Stand-in for the host platform's project builder (org.mule.dx.platform.api.project); unscoped, one per project.
package org.mule.dx.platform.api.project;

import com.google.inject.Inject;

import java.net.URI;
import java.util.Set;

import org.mule.dx.platform.api.component.ComponentFactory;

/**
 * Chained setters store id, location and descriptor, and build hands them with the injected
 * factories to a new Project, passing any unset value as null.
 */
public class ProjectBuilder {

    private final Set<ComponentFactory<?>> factories;
    private String id;
    private URI location;
    private ProjectDescriptor descriptor;

    @Inject
    public ProjectBuilder(Set<ComponentFactory<?>> factories) {
        this.factories = factories;
    }

    public ProjectBuilder id(String id) {
        this.id = id;
        return this;
    }

    public ProjectBuilder location(URI location) {
        this.location = location;
        return this;
    }

    public ProjectBuilder descriptor(ProjectDescriptor descriptor) {
        this.descriptor = descriptor;
        return this;
    }

    public Project build() {
        return new Project(id, location, descriptor, factories);
    }
}
