/*
 * Exercises the Maven-backed project kind from start to finish. Each test writes poms and jars
 * into a temporary repository through LocalRepository, starts the Guice host with open, and reads
 * the dependency events that the project kind's event bus pushes into the events queue as text.
 * repository() points the maven.repo.local and offline system properties at that repository before
 * each test, and restore stops the started lifecycles and puts the earlier property values back
 * afterwards. An edit is simulated by rewriting a pom and calling changed. next then yields the
 * removed and resolved messages in the order they were queued, and awaitLog scans the client's log
 * messages for expected text.
 */
package org.mule.weave.extension.plugin.maven;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static org.mule.weave.extension.plugin.maven.LocalRepository.*;

import com.google.inject.*;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.io.File;
import java.net.URL;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.services.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.mule.dx.platform.api.Context;
import org.mule.dx.platform.api.component.WorkspaceLifecycle;
import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.maven.client.api.model.*;
import org.mule.weave.extension.api.component.dependency.DependencyArtifact;
import org.mule.weave.extension.api.events.*;
import org.mule.weave.extension.api.exception.WeaveRuntimeException;
import org.mule.weave.extension.api.extension.indexer.*;
import org.mule.weave.extension.api.services.indexer.IndexService;
import org.mule.weave.extension.plugin.DWLSPModule;
import org.mule.weave.extension.plugin.maven.resolver.MavenManager;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.components.*;
import org.mule.weave.lsp.project.events.*;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.v2.api.tooling.ast.DWAstNode;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

import scala.Option;

class MavenProjectsTest {

    /**
     * JUnit makes a fresh temporary folder for each test; it holds the repository under repo, the
     * project folders and any settings or cache folders.
     */
    @TempDir
    File tmp;
    LocalRepository repo;
    /**
     * Unbounded queues filled by listener callbacks and drained by the test with timeouts: events
     * gets "resolved [...]" and "removed [...]" text, log gets client log messages, indexing gets
     * "started" and "finished".
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>(), log = new LinkedBlockingQueue<>(), indexing = new LinkedBlockingQueue<>();
    /**
     * Read when the instance is built, before repository() overrides both properties, so restore
     * can bring back the values that were there before the test.
     */
    final String[] properties = {System.getProperty("maven.repo.local"), System.getProperty("offline")};
    /**
     * Empty until open assigns the injector's lifecycles, so restore stops nothing when a test
     * fails before or without opening a project.
     */
    Set<WorkspaceLifecycle> lifecycles = Set.of();
    Injector injector;
    LanguageServer server;
    ProjectKind kind;

    @BeforeEach
    void repository() {
        // The local repository lives under tmp/repo, and every install in the tests writes into it
        // with the group/artifact/version folder layout.
        repo = new LocalRepository(new File(tmp, "repo"));
        // Both properties are set before any project is opened, so the resolver the host builds
        // sees the test repository in offline mode.
        System.setProperty("maven.repo.local", repo.root.getPath());
        System.setProperty("offline", "true");
    }

    @AfterEach
    void restore() {
        // Lifecycles are stopped before the properties are reset, while the project still sees the
        // test settings.
        lifecycles.forEach(WorkspaceLifecycle::stop);
        // A null saved value means the property was unset, and System.setProperty rejects a null
        // value, so the property is cleared instead.
        if (properties[0] == null) System.clearProperty("maven.repo.local"); else System.setProperty("maven.repo.local", properties[0]);
        if (properties[1] == null) System.clearProperty("offline"); else System.setProperty("offline", properties[1]);
    }

    /**
     * Turns artifacts into sorted text such as [base-1.0.jar, strings-1.0.jar], so the assertions
     * do not depend on resolution order; an empty array gives [].
     */
    static String ids(DependencyArtifact[] artifacts) {
        return Arrays.stream(artifacts).map(a -> a.artifactId() + "-" + a.version() + "." + a.extension()).sorted().toList().toString();
    }

    /** Starts the host (DWLSPModule and the given modules), opens the folder and reports it initialized. */
    ProjectKind open(File folder, Module... modules) throws Exception {
        // DWLSPModule comes first, then any test modules, such as a Multibinder indexer or a
        // MavenConfigurationBuilder binding.
        injector = Guice.createInjector(Stream.concat(Stream.of(new DWLSPModule()), Stream.of(modules)).toList());
        // Every bound WorkspaceLifecycle is kept in the field so that restore, or a test, can stop
        // them later.
        lifecycles = injector.getInstance(Key.get(new TypeLiteral<Set<WorkspaceLifecycle>>() {}));
        lifecycles.forEach(l -> l.initialize(new Context()));
        // The handler registered under mule.dx.dataweave creates the service, which is cast to an
        // LSP LanguageServer.
        server = (LanguageServer) injector.getInstance(Key.get(new TypeLiteral<Map<String, ProtocolHandler>>() {}))
                .get("mule.dx.dataweave").createService(List.of());
        ((LanguageClientAware) server).connect(new LanguageClient() {
            // The client ignores every callback except logMessage, and showMessageRequest answers
            // null.
            public void telemetryEvent(Object object) {}
            public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {}
            public void showMessage(MessageParams params) {}
            public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) { return null; }
            public void logMessage(MessageParams params) { log.add(params.getMessage()); }
        });
        final InitializeParams params = new InitializeParams();
        // One workspace folder, the project folder itself; its URI is also the key used to look up
        // the project kind below.
        params.setWorkspaceFolders(List.of(new WorkspaceFolder(folder.toURI().toString(), folder.getName())));
        // Waits up to 30 seconds; a slower initialize fails the test with a TimeoutException.
        server.initialize(params).get(30, SECONDS);
        kind = injector.getInstance(WorkspaceServiceManager.class).projectKind(folder.toURI().toString()).get();
        // These listeners are registered before initialized is sent, so no resolution event fired
        // after that point is lost.
        kind.eventBus().register(DependencyArtifactResolvedEvent.ARTIFACT_RESOLVED(), (OnDependencyArtifactResolved) a -> events.add("resolved " + ids(a)));
        kind.eventBus().register(DependencyArtifactRemovedEvent.ARTIFACT_REMOVED(), (OnDependencyArtifactRemoved) a -> events.add("removed " + ids(a)));
        // Indexing events arrive on the separate bus named dwbus, not on the project kind's own
        // event bus.
        final IEventBus dwbus = injector.getInstance(Key.get(IEventBus.class, Names.named("dwbus")));
        dwbus.subscribe(IndexingStartedEvent.class, e -> indexing.add("started"));
        dwbus.subscribe(IndexingFinishedEvent.class, e -> indexing.add("finished"));
        server.initialized(new InitializedParams());
        return kind;
    }

    /**
     * Reports one changed file to the workspace service; the tests call this after rewriting a pom
     * on disk.
     */
    void changed(File file) {
        server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(List.of(new FileEvent(file.toURI().toString(), FileChangeType.Changed))));
    }

    /**
     * Returns null when no event arrives within 30 seconds, which then fails the assertEquals that
     * compares it.
     */
    String next() throws InterruptedException {
        return events.poll(30, SECONDS);
    }

    /**
     * The 30-second timeout restarts with each message: lines without part are discarded, and the
     * AssertionError comes only after a full quiet wait.
     */
    String awaitLog(String part) throws InterruptedException {
        for (String message = log.poll(30, SECONDS); message != null; message = log.poll(30, SECONDS)) {
            if (message.contains(part)) return message;
        }
        throw new AssertionError("Not logged: " + part);
    }

    @Test
    void dependenciesResolveAndAnEditedPomReloadsThem() throws Exception {
        repo.install("com.acme:strings:1.0", "acme/Strings.dwl", "com.acme:base:1.0");
        repo.install("com.acme:base:1.0", "acme/Base.dwl");
        repo.install("org.mule.weave:wlang:2.8.1", "dw/Core.dwl");
        // The bom exists only as a pom in the repository layout, with no jar; lib lists it with
        // the type pom.
        write(new File(repo.root, "com/acme/bom/1.0/bom-1.0.pom"), pom("com.acme:bom:1.0", "pom", ""));
        final File pom = library(new File(tmp, "lib"), "com.acme:lib:1.0", "com.acme:strings:1.0", "org.mule.weave:wlang:2.8.1", "com.acme:bom:1.0:pom");
        open(pom.getParentFile());
        // The three jars come from strings, its transitive dependency base taken from strings'
        // pom, and wlang; the pom-typed bom adds no jar.
        assertEquals("resolved [base-1.0.jar, strings-1.0.jar, wlang-2.8.1.jar]", next());
        // The DataWeave version follows the wlang dependency, here 2.8.1.
        assertEquals("2.8.1", kind.dependencyManager().dwVersion());
        assertEquals(new File(repo.root, "com/acme/base/1.0/base-1.0.jar"), kind.dependencyManager().dependencies()[1].file());

        // Once the rewritten pom is reported, the whole previous set is removed in one event and
        // the new set is resolved in a second one.
        library(pom.getParentFile(), "com.acme:lib:1.0", "com.acme:base:1.0");
        changed(pom);
        assertEquals("removed [base-1.0.jar, strings-1.0.jar, wlang-2.8.1.jar]", next());
        assertEquals("resolved [base-1.0.jar]", next());
        // With no wlang dependency left, the version reads 2.9.0.
        assertEquals("2.9.0", kind.dependencyManager().dwVersion());
    }

    @Test
    void anUnresolvableDependencyIsLoggedAndThePreviousArtifactsStay() throws Exception {
        repo.install("com.acme:base:1.0", "acme/Base.dwl");
        final File pom = library(new File(tmp, "lib"), "com.acme:lib:1.0", "com.acme:base:1.0");
        open(pom.getParentFile());
        assertEquals("resolved [base-1.0.jar]", next());
        // com.acme:missing:9 is never installed, so resolving the rewritten pom fails.
        library(pom.getParentFile(), "com.acme:lib:1.0", "com.acme:missing:9");
        changed(pom);
        // The log names the pom's absolute path and the coordinate in group:artifact:type:version
        // form.
        assertTrue(awaitLog("Exception while resolving dependencies from: " + pom.getAbsolutePath()).contains("com.acme:missing:jar:9"));
        assertEquals("[base-1.0.jar]", ids(kind.dependencyManager().dependencies()));
        // poll without a timeout returns at once; null shows that no removed or resolved event was
        // queued.
        assertNull(events.poll());
    }

    @Test
    void aggregatedModulesResolveToEachOtherAndAModulePomEditReloads() throws Exception {
        repo.install("com.acme:base:1.0", "acme/Base.dwl");
        repo.install("com.acme:strings:1.0", "acme/Strings.dwl");
        final File project = new File(tmp, "build");
        // The aggregator pom has packaging pom and the two modules core and app.
        write(new File(project, "pom.xml"), pom("com.acme:build:1.0", "pom", "<modules><module>core</module><module>app</module></modules>"));
        final File core = library(new File(project, "core"), "com.acme:core:1.0", "com.acme:base:1.0");
        // app depends on its sibling core, which is not installed in the repository.
        library(new File(project, "app"), "com.acme:app:1.0", "com.acme:core:1.0");
        open(project);
        // Only base appears: app's dependency on core is matched to the sibling module and yields
        // no jar.
        assertEquals("resolved [base-1.0.jar]", next());
        library(core.getParentFile(), "com.acme:core:1.0", "com.acme:strings:1.0");
        // Changing core's pom swaps base for strings, as a removed event followed by a resolved
        // event.
        changed(core);
        assertEquals("removed [base-1.0.jar]", next());
        assertEquals("resolved [strings-1.0.jar]", next());
    }

    @Test
    void resolvedJarsBecomeIndexedLibrariesAndLeaveTheIndexWhenDropped() throws Exception {
        final IndexerID<String, String> files = new IndexerID<>("files");
        // Binds an indexer that accepts every project and indexes each file as one entry with the
        // key files and the file's URI as value.
        final Module indexer = binder -> Multibinder.newSetBinder(binder, new TypeLiteral<IndexerExtension<?, ?>>() {}).addBinding()
                .toInstance(new IndexerExtension<String, String>() {
                    public boolean accept(Project project) { return true; }
                    public IndexerID<String, String> id() { return files; }
                    public List<IndexEntry<String, String>> index(String uri, DWAstNode node) { return List.of(new IndexEntry<>("files", uri)); }
                });
        final File jar = repo.install("com.acme:strings:1.0", "acme/Strings.dwl");
        final File pom = library(new File(tmp, "lib"), "com.acme:lib:1.0");
        open(pom.getParentFile(), indexer);
        // A library with no dependencies still reports an empty resolution, which is followed by
        // one indexing pass.
        assertEquals("resolved []", next());
        // Both polls wait, so this checks that started and finished both arrive and in that order.
        assertEquals(List.of("started", "finished"), List.of(indexing.poll(30, SECONDS), indexing.poll(30, SECONDS)));
        library(pom.getParentFile(), "com.acme:lib:1.0", "com.acme:strings:1.0");
        changed(pom);
        assertEquals("resolved [strings-1.0.jar]", next());
        // Checked without waiting, so both indexing events must already be queued when the
        // resolved event is taken.
        assertEquals("[started, finished]", indexing.toString());
        indexing.clear();
        final String module = "jar:file://" + jar.toURI().getPath() + "!/acme/Strings.dwl";
        final IndexPartition<String, String> index = kind.project().<IndexService>getComponent(IndexService.class).get().partitionOf(files);
        assertEquals(List.of(module), index.entriesFor("files"));
        // The entry path acme/Strings.dwl gives the module name acme::Strings.
        assertEquals("acme::Strings", kind.vfs().file(module).getNameIdentifier().name());

        library(pom.getParentFile(), "com.acme:lib:1.0");
        changed(pom);
        // Dropping strings removes its jar and triggers another indexing pass; the later empty
        // resolution leaves no entries in the partition.
        assertEquals("removed [strings-1.0.jar]", next());
        assertEquals("[started, finished]", indexing.toString());
        assertEquals("resolved []", next());
        assertEquals(List.of(), index.entriesFor("files"));
    }

    @Test
    void aDefaultProjectResolvesTheLanguageModulesAgainOnAVersionChange() throws Exception {
        // Both versions of both language artifacts are installed, so either version can be
        // resolved offline.
        for (String version : new String[] {"2.9.0", "2.10.0"}) {
            repo.install("org.mule.weave:wlang:" + version, "dw/Core.dwl");
            repo.install("org.mule.weave:native-modules:" + version, "dw/io/File.dwl");
        }
        final File project = new File(tmp, "scripts");
        // A folder with no pom, opened as a plain scripts project, resolves the language modules
        // at 2.9.0.
        project.mkdirs();
        open(project);
        assertEquals("resolved [native-modules-2.9.0.jar, wlang-2.9.0.jar]", next());
        // Changing the wlangVersion setting removes the 2.9.0 pair and then resolves the 2.10.0
        // pair.
        server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(Map.of("wlangVersion", "2.10.0")));
        assertEquals("removed [native-modules-2.9.0.jar, wlang-2.9.0.jar]", next());
        assertEquals("resolved [native-modules-2.10.0.jar, wlang-2.10.0.jar]", next());
    }

    @Test
    void buildsRunMavenAndLogItsResult() throws Exception {
        // Maven runs on the dw-library pom and fails with exit code 1 and Unknown packaging:
        // dw-library; the test only checks that the result is logged.
        open(library(new File(tmp, "lib"), "com.acme:lib:1.0").getParentFile()).buildManager().build();
        assertTrue(awaitLog("Maven execution result: MavenExecutionResult[exitCode=1").contains("Unknown packaging: dw-library"));
        // buildWithTests also goes through Maven and logs the same failing result.
        kind.buildManager().buildWithTests();
        assertTrue(awaitLog("Maven execution result: MavenExecutionResult[exitCode=1").contains("Unknown packaging: dw-library"));
    }

    @Test
    void sampleFoldersAreMadeUnderTheTestResourcesAndScenariosListedByName() throws Exception {
        final File project = library(new File(tmp, "lib"), "com.acme:lib:1.0").getParentFile();
        final SampleDataComponent samples = open(project).sampleDataManager();
        final NameIdentifier script = new NameIdentifier("acme::Mapping", Option.empty());
        // The folder is src/test/resources plus the script name with :: turned into -, so
        // acme::Mapping gives acme-Mapping.
        final File folder = samples.createSampleDataFolderFor(script);
        assertEquals(new File(project, "src/test/resources/acme-Mapping"), folder);
        // The folders are made in reverse order, so the expected first, second shows that the
        // scenarios come back sorted by name.
        assertTrue(new File(folder, "second").mkdir() && new File(folder, "first").mkdir());
        // A plain file in the folder does not count as a scenario.
        write(new File(folder, "notes.txt"), "");
        assertEquals(List.of("first", "second"), Arrays.stream(samples.listScenarios(script)).map(Scenario::name).toList());
        // A URI outside the project has no resource file, so the call with it throws and the
        // message names the component and the URI.
        final String outside = new File(tmp, "Other.dwl").toURI().toString();
        assertEquals("[MavenSampleDataComponent]: Unable to find resource file for uri: " + outside,
                assertThrows(WeaveRuntimeException.class, () -> samples.createSampleDataFolderFor(script, Option.apply(outside))).getMessage());
    }

    @Test
    void theHostsMavenConfigurationBuildsTheResolverAndStopClosesIt() throws Exception {
        // remote holds strings, reached only through the acme profile in the settings file; other
        // holds base, reached only through the repository added to the builder.
        final File remote = new File(tmp, "remote"), other = new File(tmp, "other");
        new LocalRepository(remote).install("com.acme:strings:1.0", "acme/Strings.dwl");
        new LocalRepository(other).install("com.acme:base:1.0", "acme/Base.dwl");
        final File settings = write(new File(tmp, "settings.xml"), "<settings><profiles><profile><id>acme</id><repositories><repository><id>remote</id><url>"
                + remote.toURI() + "</url></repository></repositories></profile></profiles></settings>");
        // This builder replaces the system properties: it sets its own cache folder, online mode,
        // the user settings and active profile, and an extra repository with credentials.
        final MavenConfiguration.MavenConfigurationBuilder configuration = new MavenConfiguration.MavenConfigurationBuilder()
                .localMavenRepositoryLocation(new File(tmp, "cache")).offlineMode(false).userSettingsLocation(settings)
                .activeProfiles(List.of("acme")).remoteRepository(new RemoteRepository() {
                    public String getId() { return "other"; }
                    public URL getUrl() { try { return other.toURI().toURL(); } catch (Exception e) { throw new IllegalStateException(e); } }
                    public Optional<Authentication> getAuthentication() {
                        return Optional.of(new Authentication() {
                            public String getUsername() { return "user"; }
                            public String getPassword() { return "secret"; }
                        });
                    }
                });
        // The test module binds the builder instance, so the host builds its resolver from this
        // configuration.
        open(library(new File(tmp, "lib"), "com.acme:lib:1.0", "com.acme:strings:1.0", "com.acme:base:1.0").getParentFile(),
                binder -> binder.bind(MavenConfiguration.MavenConfigurationBuilder.class).toInstance(configuration));
        assertEquals("resolved [base-1.0.jar, strings-1.0.jar]", next());
        // The downloaded jar lands in the configured cache folder, not in the repository set by
        // repository().
        assertTrue(new File(tmp, "cache/com/acme/strings/1.0/strings-1.0.jar").isFile());
        final MavenManager manager = injector.getInstance(MavenManager.class);
        // Stopping the lifecycles closes the resolver, and the manager then reports none.
        lifecycles.forEach(WorkspaceLifecycle::stop);
        assertNull(manager.getDependencyResolver());
    }
}
