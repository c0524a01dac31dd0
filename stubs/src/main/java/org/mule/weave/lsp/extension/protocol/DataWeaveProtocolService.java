// Stand-in for the language server's weave protocol extension (org.mule.weave.lsp.extension.protocol): the server side,
// LLM tool requests. Java, so that lsp4j reads its JSON-RPC annotations. getClient is not a JSON-RPC method.
package org.mule.weave.lsp.extension.protocol;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

@JsonSegment("dataweave")
public interface DataWeaveProtocolService {

    DataWeaveProtocolClient getClient();

    @JsonRequest
    CompletableFuture<ListToolResult> listTools();

    @JsonRequest
    CompletableFuture<ExecuteToolResult> executeTool(ExecuteToolRequest params);
}
