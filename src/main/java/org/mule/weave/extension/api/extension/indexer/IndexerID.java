package org.mule.weave.extension.api.extension.indexer;

/**
 * Names an indexer; the type parameters are those of its keys and values.
 */
public record IndexerID<K, V>(String name) {
}
