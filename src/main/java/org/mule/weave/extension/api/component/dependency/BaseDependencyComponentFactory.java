/*
 * Declares WeaveDependencyComponent as the associated type, leaving the other ComponentFactory
 * methods to dependency factory implementers.
 */
package org.mule.weave.extension.api.component.dependency;

import org.mule.dx.platform.api.component.ComponentFactory;

public interface BaseDependencyComponentFactory extends ComponentFactory<WeaveDependencyComponent> {

    @Override
    default Class<? super WeaveDependencyComponent> associatedType() {
        return WeaveDependencyComponent.class;
    }
}
