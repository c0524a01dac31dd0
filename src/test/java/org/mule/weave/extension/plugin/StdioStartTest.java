package org.mule.weave.extension.plugin;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StdioStartTest {

    @TempDir
    File dir;

    @Test
    void theHostServesTheLanguageServerOverStdioUntilExit() throws Exception {
        File lib = TestProjects.write(dir, "lib/pom.xml", TestProjects.pom("lib", "dw-library")).getParentFile();
        Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Doffline=true",
                "-Dmaven.repo.local=" + new File(dir, "repo"), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "org.mule.dx.platform.host.StandaloneHost").redirectError(new File(dir, "stderr.log")).start();
        List<String> logs = new CopyOnWriteArrayList<>();
        Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(new LanguageClient() {
            public void logMessage(MessageParams message) {
                logs.add(message.getMessage());
            }

            public void telemetryEvent(Object object) {
            }

            public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
            }

            public void showMessage(MessageParams messageParams) {
            }

            public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
                return null;
            }
        }, host.getInputStream(), host.getOutputStream());
        launcher.startListening();
        LanguageServer server = launcher.getRemoteProxy();
        InitializeParams params = new InitializeParams();
        params.setWorkspaceFolders(List.of(new WorkspaceFolder(lib.toURI().toString(), "lib")));

        ServerCapabilities capabilities = server.initialize(params).get(60, SECONDS).getCapabilities();
        assertEquals(TextDocumentSyncKind.Full, capabilities.getTextDocumentSync().getLeft());
        assertTrue(logs.stream().anyMatch(log -> log.contains("projectKindName='dw-library'")), logs::toString);
        server.initialized(new InitializedParams());
        server.shutdown().get(60, SECONDS);
        server.exit();
        assertTrue(host.waitFor(60, SECONDS));
        assertEquals(0, host.exitValue());
    }
}
