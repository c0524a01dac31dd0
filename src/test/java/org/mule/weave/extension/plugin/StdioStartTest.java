/*
 * Launches the standalone host in a separate JVM and speaks LSP to it over the process's standard
 * streams, using lsp4j's client launcher. The workspace has one valid dw-library folder and two
 * folders with broken pom.xml files. One broken folder is given at initialize and the other is
 * added later through a folder-change notification. The test checks that the host offers full text
 * sync, that it exits with code 0 after shutdown and exit, and that it logs a message for each
 * folder.
 */
package org.mule.weave.extension.plugin;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.WorkspaceFoldersChangeEvent;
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
        // getParentFile turns the written pom into its project folder. bad's pom is unterminated
        // XML, and bad2's is cut off even earlier; both are expected to be logged as errors.
        File lib = TestProjects.write(dir, "lib/pom.xml", TestProjects.pom("lib", "dw-library")).getParentFile();
        File bad = TestProjects.write(dir, "bad/pom.xml", "<project><modelVersion>4.0.0").getParentFile();
        File bad2 = TestProjects.write(dir, "bad2/pom.xml", "<project").getParentFile();
        // The child JVM gets the same offline and local-repository properties the in-process tests
        // use. Stderr goes to a file so an unread stderr pipe cannot fill up and stall the host.
        Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Doffline=true",
                "-Dmaven.repo.local=" + new File(dir, "repo"), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "org.mule.dx.platform.host.StandaloneHost").redirectError(new File(dir, "stderr.log")).start();
        List<String> messages = new CopyOnWriteArrayList<>();
        // Only logMessage is recorded, as "TYPE message"; every other client call just returns
        // null.
        LanguageClient client = (LanguageClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LanguageClient.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("logMessage")) {
                        messages.add(((MessageParams) args[0]).getType() + " " + ((MessageParams) args[0]).getMessage());
                    }
                    return null;
                });
        // The host's stdout is the client's input and its stdin is the client's output.
        Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(client, host.getInputStream(), host.getOutputStream());
        launcher.startListening();
        LanguageServer server = launcher.getRemoteProxy();
        InitializeParams params = new InitializeParams();
        params.setWorkspaceFolders(List.of(new WorkspaceFolder(lib.toURI().toString(), "lib"), new WorkspaceFolder(bad.toURI().toString(), "bad")));

        // Initialize has up to 60 seconds in a cold child JVM; the sync kind must be Full, carried
        // in the left side of the Either.
        assertEquals(TextDocumentSyncKind.Full, server.initialize(params).get(60, SECONDS).getCapabilities().getTextDocumentSync().getLeft());
        server.initialized(new InitializedParams());
        // bad2 reaches the host only through this notification, so its error message shows that
        // folders added later are opened too.
        server.getWorkspaceService().didChangeWorkspaceFolders(new DidChangeWorkspaceFoldersParams(
                new WorkspaceFoldersChangeEvent(List.of(new WorkspaceFolder(bad2.toURI().toString(), "bad2")), List.of())));
        server.shutdown().get(60, SECONDS);
        server.exit();
        // exit follows the awaited shutdown; the host must then end within 60 seconds with status
        // 0.
        assertTrue(host.waitFor(60, SECONDS));
        assertEquals(0, host.exitValue());
        for (String expected : List.of("Info .*/lib/ opened as .*dw-library.*", "Error .*/bad/pom.xml.*", "Error .*/bad2/pom.xml.*")) {
            // Only the first line of each message is matched, since \R splits on any line break
            // and error messages may carry more lines. matches needs the whole line to fit the
            // pattern; MessageType prints as Info or Error.
            assertTrue(messages.stream().anyMatch(m -> m.split("\\R")[0].matches(expected)), expected + " in " + messages);
        }
    }
}
