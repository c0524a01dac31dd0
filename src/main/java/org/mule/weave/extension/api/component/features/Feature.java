package org.mule.weave.extension.api.component.features;

/**
 * Features are compared by value, so a fresh Feature matches a declared one with the same name and
 * kind.
 */
public record Feature(String name, FeatureKind kind) {
}
