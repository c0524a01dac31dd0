/*
 * Declares FeatureDescriptorComponent as the associated type for factories that attach a project's
 * feature descriptor.
 */
package org.mule.weave.extension.api.component.features;

import org.mule.dx.platform.api.component.ComponentFactory;

public interface FeatureDescriptorComponentFactory extends ComponentFactory<FeatureDescriptorComponent> {

    @Override
    default Class<? super FeatureDescriptorComponent> associatedType() {
        return FeatureDescriptorComponent.class;
    }
}
