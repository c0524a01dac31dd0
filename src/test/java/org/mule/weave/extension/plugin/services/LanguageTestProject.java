/*
 * Builds a running language server for tests. It first seeds a local Maven repository with empty
 * wlang and native-modules artifacts and points maven.repo.local at it. It then creates a Guice
 * injector from DWLSPModule plus any extra modules, takes the server from the protocol handler
 * map, connects a recording client, subscribes to indexing-finished events and sends initialize
 * for home. Tests then poll the three queues filled by the client and the event bus, and reach
 * project components through service.
 */
package org.mule.weave.extension.plugin.services;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.lsp4j.ApplyWorkspaceEditParams;
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.mule.dx.platform.api.component.ComponentLifecycle;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.events.IndexingFinishedEvent;
import org.mule.weave.extension.plugin.DWLSPModule;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.lsp.utils.URLUtils;

/**
 * A project with its sources in home/src, initialized (not yet `initialized`) through the module's language
 * server, with a client that records published diagnostics and applied workspace edits.
 */
public final class LanguageTestProject {

    public final Path home;
    public final Injector injector;
    public final LanguageServer server;
    public final ProjectKind kind;
    /**
     * The queues are unbounded and filled from server callbacks, so tests read them with poll and
     * a timeout rather than directly.
     */
    public final BlockingQueue<PublishDiagnosticsParams> diagnostics = new LinkedBlockingQueue<>();
    public final BlockingQueue<ApplyWorkspaceEditParams> edits = new LinkedBlockingQueue<>();
    public final BlockingQueue<IndexingFinishedEvent> indexed = new LinkedBlockingQueue<>();

    @SuppressWarnings("rawtypes")
    public LanguageTestProject(Path home, Module... modules) throws Exception {
        this.home = home;
        // The default project's dependency job finds the language modules in a local repository, not remotely.
        Path repository = Files.createTempDirectory("repo");
        for (String module : List.of("wlang", "native-modules")) {
            // The folders follow the repository layout of group path, artifact and version.
            Path folder = Files.createDirectories(repository.resolve("org/mule/weave/" + module + "/2.9.0"));
            // The pom carries only coordinates, so these modules bring no further dependencies.
            Files.writeString(folder.resolve(module + "-2.9.0.pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>org.mule.weave</groupId><artifactId>"
                    + module + "</artifactId><version>2.9.0</version></project>");
            // Closing the stream without adding any entry leaves an archive with no entries.
            new java.util.zip.ZipOutputStream(Files.newOutputStream(folder.resolve(module + "-2.9.0.jar"))).close();
        }
        // The property is JVM-wide, so each new instance points it at its own repository.
        System.setProperty("maven.repo.local", repository.toString());
        // Extra modules, such as a test's indexer Multibinder, add their bindings to those
        // DWLSPModule makes.
        this.injector = Guice.createInjector(Stream.concat(Stream.of(new DWLSPModule()), Stream.of(modules)).toList());
        Map<String, ProtocolHandler> handlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, ProtocolHandler>>() {}));
        this.server = (LanguageServer) handlers.get("mule.dx.dataweave").createService(List.of());
        ((LanguageClientAware) server).connect(new RecordingClient());
        // The subscription is made before the server starts, so every indexing-finished event
        // lands in indexed.
        injector.getInstance(Key.get(IEventBus.class, Names.named("dwbus"))).subscribe(IndexingFinishedEvent.class, indexed::add);
        InitializeParams params = new InitializeParams();
        params.setWorkspaceFolders(List.of(new WorkspaceFolder(URLUtils.toLSPUrl(home.toFile()), "project")));
        // Waits up to 10 seconds; a timeout fails the constructor with TimeoutException.
        server.initialize(params).get(10, TimeUnit.SECONDS);
        // Only one workspace folder is given, so the first project kind is taken as home's.
        this.kind = injector.getInstance(WorkspaceServiceManager.class).projectKinds()[0];
    }

    public <T extends ComponentLifecycle> T service(Class<T> type) {
        // orElseThrow fails with NoSuchElementException when the project has no component of that
        // type.
        return type.cast(kind.project().getComponent(type).orElseThrow());
    }

    /** Writes home/relativePath and gives its uri. */
    public static String write(Path home, String relativePath, String content) throws IOException {
        Path file = home.resolve(relativePath);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        // The uri is in the same LSP form the server reports, so it compares equal to uris in
        // published params.
        return URLUtils.toLSPUrl(file.toFile());
    }

    /**
     * applyEdit answers that every edit was applied but changes no file, so tests rewrite files
     * themselves. showMessageRequest answers null, as if no action were chosen.
     */
    private class RecordingClient implements LanguageClient {
        @Override
        public void publishDiagnostics(PublishDiagnosticsParams params) {
            diagnostics.add(params);
        }

        @Override
        public CompletableFuture<ApplyWorkspaceEditResponse> applyEdit(ApplyWorkspaceEditParams params) {
            edits.add(params);
            return CompletableFuture.completedFuture(new ApplyWorkspaceEditResponse(true));
        }

        @Override
        public void telemetryEvent(Object object) {
        }

        @Override
        public void showMessage(MessageParams params) {
        }

        @Override
        public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void logMessage(MessageParams params) {
        }
    }
}
