/*
 * Static helper that checks whether a project's feature descriptor component declares a given
 * feature.
 */
package org.mule.weave.extension.api.component.features;

import org.mule.dx.platform.api.project.Project;

public class FeatureUtils {

    private FeatureUtils() {
    }

    /**
     * False when the project has no FeatureDescriptorComponent.
     */
    public static boolean supports(Feature feature, Project project) {
        // Looks up the descriptor by its class and delegates to
        // FeatureDescriptorComponent.supports.
        return project.<FeatureDescriptorComponent>getComponent(FeatureDescriptorComponent.class)
                .map(descriptor -> descriptor.supports(feature))
                .orElse(false);
    }
}
