package org.mule.weave.extension.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.weave.extension.api.WeaveLanguageServerBuilder;
import org.mule.weave.lsp.EmbeddedWeaveLanguageServer;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

class EmbeddedServerBuilderTest {

    private final Injector injector = Guice.createInjector(new DWLSPModule());

    private static ServerCapabilities capabilities(LanguageServer server, InitializeParams params) throws Exception {
        return server.initialize(params).get(30, TimeUnit.SECONDS).getCapabilities();
    }

    @Test
    void capabilitiesFollowCodeLensesAndCodeActions() throws Exception {
        LanguageServer lensesOnly = injector.getInstance(WeaveLanguageServerBuilder.class).withId("a").supportsCodeActions(false).build();
        LanguageServer actionsOnly = injector.getInstance(WeaveLanguageServerBuilder.class).withId("b").supportsCodeLenses(false).build();

        assertInstanceOf(EmbeddedWeaveLanguageServer.class, lensesOnly);
        ServerCapabilities lenses = capabilities(lensesOnly, new InitializeParams());
        assertEquals(false, lenses.getCodeActionProvider().getLeft());
        assertNotNull(lenses.getCodeLensProvider());
        ServerCapabilities actions = capabilities(actionsOnly, new InitializeParams());
        assertEquals(true, actions.getCodeActionProvider().getLeft());
        assertNull(actions.getCodeLensProvider());
    }

    @Test
    void documentsOfTheSchemeAreTranslatedToProjectFiles(@TempDir Path home) throws Exception {
        File script = home.resolve("src/a.dwl").toFile();
        assertTrue(script.getParentFile().mkdirs());
        String fileUri = script.toURI().toString();
        LanguageServer server = injector.getInstance(WeaveLanguageServerBuilder.class).withId("embedded")
                .fileScheme("embedded").textDocumentTranslator(uri -> uri.replace("embedded:/", fileUri.replace("a.dwl", ""))).build();
        InitializeParams params = new InitializeParams();
        params.setWorkspaceFolders(List.of(new WorkspaceFolder(home.toUri().toString(), "home")));
        capabilities(server, params);

        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem("embedded:/a.dwl", "dataweave", 1, "[1, 2]")));

        WorkspaceServiceManager manager = injector.getInstance(WorkspaceServiceManager.class);
        assertEquals("[1, 2]", manager.projectKind("embedded:/a.dwl").get().vfs().file(fileUri).read());
    }

    @Test
    void buildFailsWithoutIdOrWithHalfOfTheScheme() {
        assertEquals("WeaveLanguageServer 'id' must not be null.", assertThrows(NullPointerException.class,
                () -> injector.getInstance(WeaveLanguageServerBuilder.class).build()).getMessage());
        assertEquals("WeaveLanguageServer 'textDocumentTranslator' must not be null when setting a 'fileScheme'.", assertThrows(NullPointerException.class,
                () -> injector.getInstance(WeaveLanguageServerBuilder.class).withId("a").fileScheme("embedded").build()).getMessage());
        assertEquals("WeaveLanguageServer 'fileScheme' must not be null when setting a 'textDocumentLocator'.", assertThrows(NullPointerException.class,
                () -> injector.getInstance(WeaveLanguageServerBuilder.class).withId("a").textDocumentTranslator(uri -> uri).build()).getMessage());
    }

    @Test
    void lspComponentCreatesANewServerOnEachCall() {
        DataWeaveLSPComponent component = injector.getInstance(DataWeaveLSPComponent.class);
        assertNotSame(component.createService(List.of()), component.createService(List.of()));
    }
}
