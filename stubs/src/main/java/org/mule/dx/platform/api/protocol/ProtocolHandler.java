// Stand-in for the host platform's protocol handler (org.mule.dx.platform.api.protocol): a JSON-RPC service and its remote client type.
package org.mule.dx.platform.api.protocol;

import java.util.List;

public interface ProtocolHandler<C, S> {

    S createService(List<String> arguments);

    Class<? extends C> getClientInterface();
}
