package org.mule.weave.extension.plugin;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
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
        LanguageClient client = (LanguageClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LanguageClient.class},
                (proxy, method, args) -> null);
        Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(client, host.getInputStream(), host.getOutputStream());
        launcher.startListening();
        LanguageServer server = launcher.getRemoteProxy();
        InitializeParams params = new InitializeParams();
        params.setWorkspaceFolders(List.of(new WorkspaceFolder(lib.toURI().toString(), "lib")));

        assertEquals(TextDocumentSyncKind.Full, server.initialize(params).get(60, SECONDS).getCapabilities().getTextDocumentSync().getLeft());
        server.initialized(new InitializedParams());
        server.shutdown().get(60, SECONDS);
        server.exit();
        assertTrue(host.waitFor(60, SECONDS));
        assertEquals(0, host.exitValue());
    }
}
