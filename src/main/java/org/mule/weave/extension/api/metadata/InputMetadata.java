package org.mule.weave.extension.api.metadata;

import java.util.Map;

import org.mule.weave.v2.api.tooling.ts.DWType;

/**
 * The type of each named input.
 */
public record InputMetadata(Map<String, DWType> inputs) {

    public InputMetadata() {
        this(Map.of());
    }
}
