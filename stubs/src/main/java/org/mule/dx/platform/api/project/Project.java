// Stand-in for the host platform's project (org.mule.dx.platform.api.project): identity, natures and the component registry.
package org.mule.dx.platform.api.project;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.component.ComponentLifecycle;

public class Project {

    private final String id;
    private final URI location;
    private final ProjectDescriptor descriptor;
    private final Set<ComponentFactory<?>> factories;
    private final Map<Class<?>, Object> components = new HashMap<>();

    public Project(String id, URI location, ProjectDescriptor descriptor, Set<ComponentFactory<?>> factories) {
        this.id = id;
        this.location = location;
        this.descriptor = descriptor;
        this.factories = factories;
    }

    public String getId() {
        return id;
    }

    public URI getLocation() {
        return location;
    }

    public String getName() {
        return descriptor.name();
    }

    public boolean hasNature(String nature) {
        return descriptor.natures().contains(nature);
    }

    /**
     * The first factory of exactly this type that applies creates the component on first request;
     * later requests get the same instance. The monitor is re-entrant, so factories may look up
     * other components while creating theirs.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends ComponentLifecycle> Optional<T> getComponent(Class<? super T> type) {
        Object component = components.get(type);
        if (component == null) {
            component = factories.stream()
                    .filter(f -> f.associatedType().equals(type) && f.applies(this))
                    .findFirst()
                    .map(f -> f.create(this))
                    .orElse(null);
            if (component != null) {
                components.put(type, component);
            }
        }
        return Optional.ofNullable((T) component);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Project && ((Project) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Project{" + id + "}";
    }
}
