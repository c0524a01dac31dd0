// Stand-in for the metadata model's types (org.mule.metadata.api.model): the string type.
package org.mule.metadata.api.model;

public record StringType() implements MetadataType {
}
