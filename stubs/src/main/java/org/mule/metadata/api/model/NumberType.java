// Stand-in for the metadata model's types (org.mule.metadata.api.model): the number type.
package org.mule.metadata.api.model;

public record NumberType() implements MetadataType {
}
