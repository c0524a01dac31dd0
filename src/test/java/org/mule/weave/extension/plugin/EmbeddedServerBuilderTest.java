/*
 * Exercises the embedded language server builder from a DWLSPModule injector: the capabilities
 * reported for each code lens and code action setting, the translation of a custom scheme's
 * documents to project files, the null checks in build, and that the LSP component creates a
 * separate server per call. JUnit creates a new test instance per method, so each test gets its
 * own injector.
 */
package org.mule.weave.extension.plugin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.weave.extension.api.WeaveLanguageServerBuilder;
import org.mule.weave.lsp.EmbeddedWeaveLanguageServer;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

class EmbeddedServerBuilderTest {

    /**
     * Used for both the builder and the WorkspaceServiceManager, so a test reads from the same
     * object graph as the server it built.
     */
    private final Injector injector = Guice.createInjector(new DWLSPModule());

    private WeaveLanguageServerBuilder builder() {
        return injector.getInstance(WeaveLanguageServerBuilder.class);
    }

    /**
     * Waits up to thirty seconds for initialize; a slower server fails the test with
     * TimeoutException.
     */
    private static ServerCapabilities capabilities(LanguageServer server, InitializeParams params) throws Exception {
        return server.initialize(params).get(30, TimeUnit.SECONDS).getCapabilities();
    }

    @Test
    void capabilitiesFollowCodeLensesAndCodeActions() throws Exception {
        // Each server disables one feature and leaves the other unset, which the assertions below
        // expect to mean enabled.
        LanguageServer lensesOnly = builder().withId("a").supportsCodeActions(false).build();
        LanguageServer actionsOnly = builder().withId("b").supportsCodeLenses(false).build();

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
        // If fileUri is file:/tmp/h/src/a.dwl, the replacement is file:/tmp/h/src/, so
        // embedded:/a.dwl becomes file:/tmp/h/src/a.dwl.
        LanguageServer server = builder().withId("embedded").fileScheme("embedded").textDocumentTranslator(uri -> uri.replace("embedded:/", fileUri.replace("a.dwl", ""))).build();
        InitializeParams params = new InitializeParams();
        // Makes home the workspace root, so the translated file falls inside a project.
        params.setWorkspaceFolders(List.of(new WorkspaceFolder(home.toUri().toString(), "home")));
        capabilities(server, params);

        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem("embedded:/a.dwl", "dataweave", 1, "[1, 2]")));

        WorkspaceServiceManager manager = injector.getInstance(WorkspaceServiceManager.class);
        // The project is found through the embedded uri but the file through its translated uri,
        // and it holds the text sent in didOpen rather than anything on disk.
        assertEquals("[1, 2]", manager.projectKind("embedded:/a.dwl").get().vfs().file(fileUri).read());
    }

    @Test
    void buildFailsWithoutIdOrWithHalfOfTheScheme() {
        // A missing id is checked first; then a scheme without a translator and a translator
        // without a scheme each fail with their own message.
        assertEquals("WeaveLanguageServer 'id' must not be null.", assertThrows(NullPointerException.class,
                () -> builder().build()).getMessage());
        assertEquals("WeaveLanguageServer 'textDocumentTranslator' must not be null when setting a 'fileScheme'.", assertThrows(NullPointerException.class,
                () -> builder().withId("a").fileScheme("embedded").build()).getMessage());
        assertEquals("WeaveLanguageServer 'fileScheme' must not be null when setting a 'textDocumentLocator'.", assertThrows(NullPointerException.class,
                () -> builder().withId("a").textDocumentTranslator(uri -> uri).build()).getMessage());
    }

    @Test
    void lspComponentCreatesANewServerOnEachCall() {
        DataWeaveLSPComponent component = injector.getInstance(DataWeaveLSPComponent.class);
        // Two calls must return distinct server objects.
        assertNotSame(component.createService(List.of()), component.createService(List.of()));
    }
}
