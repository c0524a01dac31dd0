/*
 * Holds a fixed list of declared features and answers membership by record equality of name and
 * kind.
 */
package org.mule.weave.extension.api.component.features;

import java.util.List;

import org.mule.dx.platform.api.component.ComponentLifecycle;

/**
 * The features one project kind declares.
 */
public class FeatureDescriptorComponent implements ComponentLifecycle {

    private final List<Feature> features;

    /**
     * List.of rejects null elements with NullPointerException; duplicate features are kept.
     */
    public FeatureDescriptorComponent(Feature... features) {
        this.features = List.of(features);
    }

    public boolean supports(Feature feature) {
        return features.contains(feature);
    }
}
