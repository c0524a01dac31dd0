/*
 * Exposes the injected DataWeave protocol service to the platform's protocol mechanism, and names
 * the client interface that the other end of the connection must implement.
 */
package org.mule.weave.extension.plugin.protocol;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;

@Singleton
public class DataWeaveProtocolHandler implements ProtocolHandler<DataWeaveProtocolClient, DataWeaveProtocolService> {

    @Inject
    public DataWeaveProtocolService service;

    /**
     * The arguments are ignored, so every call returns the same injected singleton service.
     */
    @Override
    public DataWeaveProtocolService createService(List<String> arguments) {
        return service;
    }

    public Class<? extends DataWeaveProtocolClient> getClientInterface() {
        return DataWeaveProtocolClient.class;
    }
}
