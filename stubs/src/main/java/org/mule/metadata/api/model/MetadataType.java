// Stand-in for the metadata model's type (org.mule.metadata.api.model): the input of the type converter.
package org.mule.metadata.api.model;

public interface MetadataType {
}
