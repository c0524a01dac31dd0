package org.mule.weave.extension.plugin.maven;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.weave.extension.plugin.maven.LocalRepository.deps;
import static org.mule.weave.extension.plugin.maven.LocalRepository.pom;
import static org.mule.weave.extension.plugin.maven.LocalRepository.write;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.dx.platform.api.Context;
import org.mule.dx.platform.api.component.WorkspaceLifecycle;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.weave.extension.api.component.dependency.DependencyArtifact;
import org.mule.weave.extension.plugin.DWLSPModule;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.events.DependencyArtifactRemovedEvent;
import org.mule.weave.lsp.project.events.DependencyArtifactResolvedEvent;
import org.mule.weave.lsp.project.events.OnDependencyArtifactRemoved;
import org.mule.weave.lsp.project.events.OnDependencyArtifactResolved;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

class MavenProjectsTest {

    @TempDir
    File tmp;
    LocalRepository repo;
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    Set<WorkspaceLifecycle> lifecycles = Set.of();
    LanguageServer server;
    ProjectKind kind;
    final String[] properties = {System.getProperty("maven.repo.local"), System.getProperty("offline")};

    @BeforeEach
    void repository() {
        repo = new LocalRepository(new File(tmp, "repo"));
        System.setProperty("maven.repo.local", repo.root.getPath());
        System.setProperty("offline", "true");
    }

    @AfterEach
    void restore() {
        lifecycles.forEach(WorkspaceLifecycle::stop);
        if (properties[0] == null) System.clearProperty("maven.repo.local"); else System.setProperty("maven.repo.local", properties[0]);
        if (properties[1] == null) System.clearProperty("offline"); else System.setProperty("offline", properties[1]);
    }

    private static String ids(DependencyArtifact[] artifacts) {
        return Arrays.stream(artifacts).map(a -> a.artifactId() + "." + a.extension()).sorted().toList().toString();
    }

    /** Starts the host on the folder (DWLSPModule and the given modules), opens it, then reports it initialized. */
    ProjectKind open(File folder, Module... modules) throws Exception {
        final Injector injector = Guice.createInjector(Stream.concat(Stream.of(new DWLSPModule()), Stream.of(modules)).toList());
        lifecycles = injector.getInstance(Key.get(new TypeLiteral<Set<WorkspaceLifecycle>>() {}));
        lifecycles.forEach(l -> l.initialize(new Context()));
        server = (LanguageServer) injector.getInstance(Key.get(new TypeLiteral<Map<String, ProtocolHandler>>() {}))
                .get("mule.dx.dataweave").createService(List.of());
        ((LanguageClientAware) server).connect(new LanguageClient() {
            public void telemetryEvent(Object object) {}
            public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {}
            public void showMessage(MessageParams params) {}
            public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) { return null; }
            public void logMessage(MessageParams params) { log.add(params.getMessage()); }
        });
        final InitializeParams params = new InitializeParams();
        params.setWorkspaceFolders(List.of(new WorkspaceFolder(folder.toURI().toString(), folder.getName())));
        server.initialize(params).get(30, SECONDS);
        kind = injector.getInstance(WorkspaceServiceManager.class).projectKind(folder.toURI().toString()).get();
        kind.eventBus().register(DependencyArtifactResolvedEvent.ARTIFACT_RESOLVED(), (OnDependencyArtifactResolved) a -> events.add("resolved " + ids(a)));
        kind.eventBus().register(DependencyArtifactRemovedEvent.ARTIFACT_REMOVED(), (OnDependencyArtifactRemoved) a -> events.add("removed " + ids(a)));
        server.initialized(new InitializedParams());
        return kind;
    }

    void changed(File file) {
        server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(List.of(new FileEvent(file.toURI().toString(), FileChangeType.Changed))));
    }

    String next() throws InterruptedException {
        return events.poll(30, SECONDS);
    }

    String awaitLog(String part) throws InterruptedException {
        for (String message = log.poll(30, SECONDS); message != null; message = log.poll(30, SECONDS)) {
            if (message.contains(part)) return message;
        }
        throw new AssertionError("Not logged: " + part);
    }

    @Test
    void dependenciesAreResolvedAndAnEditedPomReloadsThem() throws Exception {
        repo.install("com.acme:strings:1.0", new String[] {"com.acme:base:1.0"}, "acme/Strings.dwl");
        repo.install("com.acme:base:1.0", new String[0], "acme/Base.dwl");
        repo.install("org.mule.weave:wlang:2.8.1", new String[0], "META-INF/MANIFEST.MF");
        write(new File(repo.root, "com/acme/bom/1.0/bom-1.0.pom"), pom("com.acme:bom:1.0", "pom", ""));
        final File project = new File(tmp, "lib");
        final File pom = write(new File(project, "pom.xml"), pom("com.acme:lib:1.0", "dw-library",
                deps("com.acme:strings:1.0", "org.mule.weave:wlang:2.8.1", "com.acme:bom:1.0:pom")));
        open(project);
        assertEquals("resolved [base.jar, strings.jar, wlang.jar]", next());
        assertEquals("2.8.1", kind.dependencyManager().dwVersion());
        assertEquals(new File(repo.root, "com/acme/base/1.0/base-1.0.jar"), kind.dependencyManager().dependencies()[1].file());

        write(pom, pom("com.acme:lib:1.0", "dw-library", deps("com.acme:base:1.0")));
        changed(pom);
        assertEquals("removed [base.jar, strings.jar, wlang.jar]", next());
        assertEquals("resolved [base.jar]", next());
        assertEquals("2.9.0", kind.dependencyManager().dwVersion());
    }

    @Test
    void anUnresolvableDependencyIsLoggedAndThePreviousArtifactsStay() throws Exception {
        repo.install("com.acme:base:1.0", new String[0], "acme/Base.dwl");
        final File project = new File(tmp, "lib");
        final File pom = write(new File(project, "pom.xml"), pom("com.acme:lib:1.0", "dw-library", deps("com.acme:base:1.0")));
        open(project);
        assertEquals("resolved [base.jar]", next());
        write(pom, pom("com.acme:lib:1.0", "dw-library", deps("com.acme:missing:9")));
        changed(pom);
        assertTrue(awaitLog("Exception while resolving dependencies from: " + pom.getAbsolutePath()).contains("com.acme:missing:jar:9"));
        assertEquals("[base.jar]", ids(kind.dependencyManager().dependencies()));
        assertEquals(null, events.poll());
    }

    @Test
    void theModulesOfAnAggregatorResolveToEachOtherAndAnEditedModulePomReloads() throws Exception {
        repo.install("com.acme:base:1.0", new String[0], "acme/Base.dwl");
        repo.install("com.acme:strings:1.0", new String[0], "acme/Strings.dwl");
        final File project = new File(tmp, "build");
        write(new File(project, "pom.xml"), pom("com.acme:build:1.0", "pom", "<modules><module>core</module><module>app</module></modules>"));
        final File core = write(new File(project, "core/pom.xml"), pom("com.acme:core:1.0", "dw-library", deps("com.acme:base:1.0")));
        write(new File(project, "app/pom.xml"), pom("com.acme:app:1.0", "dw-library", deps("com.acme:core:1.0")));
        open(project);
        assertEquals("resolved [base.jar]", next());
        write(core, pom("com.acme:core:1.0", "dw-library", deps("com.acme:strings:1.0")));
        changed(core);
        assertEquals("removed [base.jar]", next());
        assertEquals("resolved [strings.jar]", next());
    }
}
