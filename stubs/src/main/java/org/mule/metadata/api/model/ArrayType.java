// Stand-in for the metadata model's types (org.mule.metadata.api.model): an array of items of one type.
package org.mule.metadata.api.model;

public record ArrayType(MetadataType type) implements MetadataType {
}
