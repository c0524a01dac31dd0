/*
 * Categories a Feature belongs to, paired with a name to form its identity.
 */
package org.mule.weave.extension.api.component.features;

public enum FeatureKind {
    PROJECT_STRUCTURE,
    DEPENDENCY_MANAGER,
    BUILD_COMPONENT,
    SAMPLE_DATA
}
