/*
 * Declares WeaveProjectStructureComponent as the associated type for project structure component
 * factories.
 */
package org.mule.weave.extension.api.component.structure;

import org.mule.dx.platform.api.component.ComponentFactory;

public interface BaseProjectStructureComponentFactory extends ComponentFactory<WeaveProjectStructureComponent> {

    @Override
    default Class<? super WeaveProjectStructureComponent> associatedType() {
        return WeaveProjectStructureComponent.class;
    }
}
