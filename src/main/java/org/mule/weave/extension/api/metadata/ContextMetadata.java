package org.mule.weave.extension.api.metadata;

import org.mule.weave.v2.api.tooling.ts.DWType;

/**
 * The input and output types of a script; either may be null when unknown.
 */
public record ContextMetadata(InputMetadata input, DWType output) {
}
