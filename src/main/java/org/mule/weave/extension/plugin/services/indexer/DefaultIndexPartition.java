/*
 * Holds what one indexer extension produces, in two concurrent maps: one from each key to the
 * values found under it across all files, and one from each file URI to the entries that file
 * produced. index asks the extension for a file's entries and records them in both maps.
 * removeEntries uses the per-file record to take exactly those values back out, so a file must be
 * cleared before it is indexed again.
 */
package org.mule.weave.extension.plugin.services.indexer;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.weave.extension.api.extension.indexer.IndexEntry;
import org.mule.weave.extension.api.extension.indexer.IndexPartition;
import org.mule.weave.extension.api.extension.indexer.IndexerExtension;
import org.mule.weave.v2.api.tooling.ast.DWAstNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Implementation of {@link IndexPartition}
 *
 * @param <K> the key to querying index
 * @param <V> the index value return by a query
 */
public class DefaultIndexPartition<K, V> implements IndexPartition<K, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIndexPartition.class);

    private final IndexerExtension<K, V> indexerExtension;
    /**
     * Each value list is synchronized, so files indexed in parallel can append under the same key.
     */
    private final ConcurrentHashMap<K, List<V>> entries;
    /**
     * Lets removeEntries find the key/value pairs a file contributed without scanning every key.
     */
    private final ConcurrentHashMap<String, List<IndexEntry<K, V>>> valuesByFile;

    public DefaultIndexPartition(IndexerExtension<K, V> indexerExtension) {
        this.indexerExtension = indexerExtension;
        this.entries = new ConcurrentHashMap<>();
        this.valuesByFile = new ConcurrentHashMap<>();
    }

    public void removeEntries(String uri) {
        // Removing the URI first means a repeat call for the same file does nothing. List.remove
        // drops only the first equal value, and keys stay in the map even when their list becomes
        // empty.
        List<IndexEntry<K, V>> indexEntries = valuesByFile.remove(uri);
        if (indexEntries != null) {
            for (IndexEntry<K, V> indexEntry : indexEntries) {
                List<V> vs = this.entries.get(indexEntry.key());
                if (vs != null) {
                    vs.remove(indexEntry.value());
                }
            }
        }
    }

    public void index(String uri, DWAstNode node) {
        LOGGER.debug("Starting to index '{}' with indexer '{}'", uri, indexerExtension.id());
        List<IndexEntry<K, V>> index = indexerExtension.index(uri, node);
        LOGGER.debug("Index finished for '{}' with indexer '{}'", uri, indexerExtension.id());
        // put replaces any earlier record for the URI without touching the values it pointed to,
        // so callers clear the file with removeEntries first.
        this.valuesByFile.put(uri, index);
        for (IndexEntry<K, V> kvIndexEntry : index) {
            List<V> vs = this.entries.computeIfAbsent(kvIndexEntry.key(), k -> Collections.synchronizedList(new ArrayList<>()));
            vs.add(kvIndexEntry.value());
        }
    }

    @Override
    public List<V> entriesFor(K key) {
        // A key that was never indexed yields a fresh empty list; a known key returns the live
        // shared list.
        return entries.getOrDefault(key, Lists.newArrayList());
    }

    @Override
    public List<K> getKeys() {
        return Collections.list(entries.keys());
    }
}
