package org.mule.weave.extension.api.extension.indexer;

import java.util.List;

/**
 * The entries one indexer produced over the project's files.
 */
public interface IndexPartition<K, V> {

    List<V> entriesFor(K key);

    List<K> getKeys();
}
