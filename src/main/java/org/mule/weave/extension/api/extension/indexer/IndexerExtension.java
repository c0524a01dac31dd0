/*
 * Extension that turns one file's AST into key/value entries, tagged with the IndexerID under
 * which its partition is looked up.
 */
package org.mule.weave.extension.api.extension.indexer;

import java.util.List;

import org.mule.weave.extension.api.extension.WeaveProjectExtension;
import org.mule.weave.v2.api.tooling.ast.DWAstNode;

public interface IndexerExtension<K, V> extends WeaveProjectExtension {

    IndexerID<K, V> id();

    List<IndexEntry<K, V>> index(String uri, DWAstNode node);
}
