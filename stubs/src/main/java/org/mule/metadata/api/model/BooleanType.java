// Stand-in for the metadata model's types (org.mule.metadata.api.model): the boolean type.
package org.mule.metadata.api.model;

public record BooleanType() implements MetadataType {
}
