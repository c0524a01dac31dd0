// Stand-in for the language server's weave protocol extension (org.mule.weave.lsp.extension.protocol): the IDE side,
// notifications the server sends. Java, so that lsp4j reads its JSON-RPC annotations.
package org.mule.weave.lsp.extension.protocol;

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

@JsonSegment("dataweave")
public interface DataWeaveProtocolClient {

    @JsonNotification
    void openWindow(OpenWindowsParams params);

    @JsonNotification
    void showPreviewResult(PreviewResult result);

    /** A usage metric, e.g. the time a DataWeave project took to open. */
    @JsonNotification
    default void metric(MetricParams params) {
    }
}
