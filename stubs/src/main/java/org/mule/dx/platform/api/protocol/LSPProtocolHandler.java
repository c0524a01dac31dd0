// Stand-in for the host platform's language-server protocol handler (org.mule.dx.platform.api.protocol).
package org.mule.dx.platform.api.protocol;

import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;

public interface LSPProtocolHandler<C extends LanguageClient, S extends LanguageServer> extends ProtocolHandler<C, S> {
}
