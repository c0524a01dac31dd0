/*
 * Declares WeaveBuildComponent as the associated type, so build component factories only supply
 * the remaining ComponentFactory methods.
 */
package org.mule.weave.extension.api.component.builder;

import org.mule.dx.platform.api.component.ComponentFactory;

public interface BaseBuildManagerComponentFactory extends ComponentFactory<WeaveBuildComponent> {

    @Override
    default Class<? super WeaveBuildComponent> associatedType() {
        return WeaveBuildComponent.class;
    }
}
