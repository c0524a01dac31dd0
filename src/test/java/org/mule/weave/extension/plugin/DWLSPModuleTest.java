/*
 * Checks what a Guice injector built from DWLSPModule exposes to a host: the map of protocol
 * handlers, the language server and protocol service they create, and the metadata of every LLM
 * tool the protocol service lists.
 */
package org.mule.weave.extension.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.extension.protocol.ToolMetadata;

class DWLSPModuleTest {

    @Test
    void hostGetsBothProtocolHandlersAndTheSevenTools() throws Exception {
        Injector injector = Guice.createInjector(new DWLSPModule());
        // The anonymous TypeLiteral keeps the generic Map type, which the injector needs to find
        // the map binding.
        Map<String, ProtocolHandler> handlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, ProtocolHandler>>() {}));

        // Exactly these two keys; an extra or missing handler fails here.
        assertEquals(Set.of("mule.dx.dataweave", "mule.dx.dataweave.protocol"), handlers.keySet());
        assertInstanceOf(LanguageServer.class, handlers.get("mule.dx.dataweave").createService(List.of()));
        // The cast fails with ClassCastException if this handler creates another service type.
        DataWeaveProtocolService service = (DataWeaveProtocolService) handlers.get("mule.dx.dataweave.protocol").createService(List.of());

        // listTools returns a future; toMap throws IllegalStateException on a repeated tool name,
        // so names must also be unique.
        Map<String, ToolMetadata> tools = Arrays.stream(service.listTools().get().tools())
                .collect(Collectors.toMap(ToolMetadata::name, t -> t));
        assertEquals(7, tools.size());
        assertEquals("Running DataWeave script...", tools.get("dataweave-run-script-tool").description().actionMessage());
        // The run tool asks for confirmation, checked through its message.
        assertEquals("Do you want to run the DataWeave Script?", tools.get("dataweave-run-script-tool").description().confirmation().message());
        assertEquals("Retrieving DataWeave project metadata...", tools.get("dataweave-get-project-metadata").description().actionMessage());
        // The metadata tool asks no confirmation, so its confirmation is null.
        assertNull(tools.get("dataweave-get-project-metadata").description().confirmation());
        assertEquals("Retrieving DataWeave module documentation...", tools.get("dataweave-get-module-metadata").description().actionMessage());
        assertEquals("Opening DataWeave project...", tools.get("dataweave-open-project").description().actionMessage());
        // The open tool's confirmation is checked through title rather than message.
        assertEquals("Do you want to open the dataweave project?", tools.get("dataweave-open-project").description().confirmation().title());
        assertEquals("Creating DataWeave project...", tools.get("dataweave-create-project").description().actionMessage());
        assertEquals("Generating DataWeave documentation...", tools.get("dataweave-create-documentation").description().actionMessage());
        assertEquals("Creating DataWeave sample data...", tools.get("dataweave-create-sample-data").description().actionMessage());
    }
}
