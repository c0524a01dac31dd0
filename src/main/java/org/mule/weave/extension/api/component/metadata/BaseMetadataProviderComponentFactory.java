/*
 * Base factory for metadata provider components that limits itself to projects carrying one nature
 * string, fixed by the subclass at construction.
 */
package org.mule.weave.extension.api.component.metadata;

import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.project.Project;

/**
 * Applies to the projects that have the given nature.
 */
public abstract class BaseMetadataProviderComponentFactory implements ComponentFactory<WeaveMetadataProviderComponent> {

    private final String nature;

    protected BaseMetadataProviderComponentFactory(String nature) {
        this.nature = nature;
    }

    @Override
    public Class<? super WeaveMetadataProviderComponent> associatedType() {
        return WeaveMetadataProviderComponent.class;
    }

    @Override
    public boolean applies(Project project) {
        // Exact match on the nature string; for example Nature.nature("DW") gives "nature.DW".
        return project.hasNature(nature);
    }
}
