// Stand-in for the metadata model's types (org.mule.metadata.api.model): the null type.
package org.mule.metadata.api.model;

public record NullType() implements MetadataType {
}
