// Stand-in for the metadata model's types (org.mule.metadata.api.model): an object, its fields by name in order.
package org.mule.metadata.api.model;

import java.util.Map;

public record ObjectType(Map<String, MetadataType> fields) implements MetadataType {
}
