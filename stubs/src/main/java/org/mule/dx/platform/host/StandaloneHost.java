// Stand-in for the host platform's start (org.mule.dx.platform.host): loads DWLSPModule and serves both of its
// protocol handlers over JSON-RPC on stdin/stdout. Logs go to stderr.
package org.mule.dx.platform.host;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.mule.dx.platform.api.Context;
import org.mule.dx.platform.api.component.WorkspaceLifecycle;
import org.mule.dx.platform.api.protocol.ClientAware;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.weave.extension.plugin.DWLSPModule;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient;

/**
 * Initializes and starts every injected WorkspaceLifecycle before building the services keyed
 * mule.dx.dataweave and mule.dx.dataweave.protocol. Server calls other than exit go through a
 * proxy that rethrows the target's own exception. Both services get the remote client before
 * listening starts, and when listening ends the lifecycles stop and the process exits with 0.
 */
public class StandaloneHost {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void main(String[] args) throws Exception {
        final Injector injector = Guice.createInjector(new DWLSPModule());
        final Set<WorkspaceLifecycle> lifecycles = injector.getInstance(Key.get(new TypeLiteral<Set<WorkspaceLifecycle>>() {}));
        for (WorkspaceLifecycle lifecycle : lifecycles) {
            lifecycle.initialize(new Context());
            lifecycle.start();
        }
        final Map<String, ProtocolHandler> handlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, ProtocolHandler>>() {}));
        final LanguageServer server = (LanguageServer) handlers.get("mule.dx.dataweave").createService(List.of(args));
        final Object protocolService = handlers.get("mule.dx.dataweave.protocol").createService(List.of(args));
        // The LSP exit notification ends the process once the workspace has stopped.
        final LanguageServer exiting = (LanguageServer) Proxy.newProxyInstance(StandaloneHost.class.getClassLoader(),
                new Class<?>[] {LanguageServer.class}, (proxy, method, arguments) -> {
                    if (method.getName().equals("exit")) {
                        lifecycles.forEach(WorkspaceLifecycle::stop);
                        System.exit(0);
                    }
                    try {
                        return method.invoke(server, arguments);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        final Launcher<Object> launcher = new Launcher.Builder<Object>()
                .setLocalServices(List.of(exiting, protocolService))
                .setRemoteInterfaces(List.of(LanguageClient.class, DataWeaveProtocolClient.class))
                .setClassLoader(StandaloneHost.class.getClassLoader())
                .setInput(System.in)
                .setOutput(System.out)
                .create();
        final Object client = launcher.getRemoteProxy();
        if (protocolService instanceof ClientAware) {
            ((ClientAware) protocolService).connect(client);
        }
        if (server instanceof LanguageClientAware) {
            ((LanguageClientAware) server).connect((LanguageClient) client);
        }
        launcher.startListening().get();
        lifecycles.forEach(WorkspaceLifecycle::stop);
        System.exit(0);
    }
}
