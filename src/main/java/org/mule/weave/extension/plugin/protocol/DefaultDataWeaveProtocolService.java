/*
 * Serves DataWeave protocol requests by forwarding them to the LLM tool manager and reshaping its
 * results into protocol result types. Both requests run through supplyAsync with no executor
 * given, so a failure inside the tool manager completes the returned future exceptionally instead
 * of throwing to the caller. The connected client sits behind a delegate, and connect only changes
 * the delegate's target.
 */
package org.mule.weave.extension.plugin.protocol;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.CompletableFuture;

import org.mule.dx.platform.api.protocol.ClientAware;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.plugin.llm.tools.LLMToolManager;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClientDelegate;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.extension.protocol.ExecuteToolRequest;
import org.mule.weave.lsp.extension.protocol.ExecuteToolResult;
import org.mule.weave.lsp.extension.protocol.ListToolResult;
import org.mule.weave.lsp.extension.protocol.ToolConfirmation;
import org.mule.weave.lsp.extension.protocol.ToolDescription;
import org.mule.weave.lsp.extension.protocol.ToolMetadata;

@Singleton
public class DefaultDataWeaveProtocolService implements DataWeaveProtocolService, ClientAware<DataWeaveProtocolClient> {
    /**
     * Created up front so getClient returns the same non-null delegate object before and after
     * connect.
     */
    private DataWeaveProtocolClientDelegate client = new DataWeaveProtocolClientDelegate();

    @Inject
    private LLMToolManager toolManager;

    @Override
    public void connect(DataWeaveProtocolClient client) {
        this.client.setDelegate(client);
    }

    @Override
    public DataWeaveProtocolClient getClient() {
        return client;
    }


    @Override
    public CompletableFuture<ExecuteToolResult> executeTool(ExecuteToolRequest params) {
        return CompletableFuture.supplyAsync(() -> {
            // The arguments are passed before the tool name. The response messages become a string
            // array, sent together with the success flag.
            LLMToolResponse response = this.toolManager.execute(params.toolArgs(), params.toolName());
            return new ExecuteToolResult(response.messages().toArray(String[]::new), response.success());
        });
    }

    @Override
    public CompletableFuture<ListToolResult> listTools() {
        return CompletableFuture.supplyAsync(() -> {
            ToolMetadata[] tools = this.toolManager.getTools().map(tool ->
            {
                LLMToolDescription llmToolDescription = tool.actionDescription();
                // A missing confirmation or action message is sent as null rather than left out.
                ToolConfirmation toolConfirmation = llmToolDescription.confirmation().map(d -> new ToolConfirmation(d.message(), d.message())).orElse(null);
                ToolDescription toolDescription = new ToolDescription(llmToolDescription.actionMessage().orElse(null), toolConfirmation);
                return new ToolMetadata(tool.name(), toolDescription);
            }).toArray(ToolMetadata[]::new);
            return new ListToolResult(tools);
        });
    }
}
