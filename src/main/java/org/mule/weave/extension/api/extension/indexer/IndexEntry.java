/*
 * Key and value pair that an indexer emits for a file.
 */
package org.mule.weave.extension.api.extension.indexer;

public record IndexEntry<K, V>(K key, V value) {
}
