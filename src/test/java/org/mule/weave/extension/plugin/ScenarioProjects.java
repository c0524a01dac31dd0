/*
 * Starts the DataWeave module in-process the way the host would, on a single project folder. It
 * builds an injector from DWLSPModule, then initializes and starts every WorkspaceLifecycle. It
 * takes the language server and the DataWeave protocol service from the protocol handlers
 * registered under their names. A dynamic proxy acts as the client of both services and records
 * every call the server makes on it in sent. The constructor then initializes the server on the
 * folder and looks up the folder's project kind. tool and run drive the server with 30-second
 * waits, and close shuts the server down and stops the lifecycles.
 */
package org.mule.weave.extension.plugin;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.mule.dx.platform.api.Context;
import org.mule.dx.platform.api.component.WorkspaceLifecycle;
import org.mule.dx.platform.api.protocol.ClientAware;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.extension.protocol.ExecuteToolRequest;
import org.mule.weave.lsp.extension.protocol.ExecuteToolResult;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

/**
 * Starts the module as the host does on one project folder and records what the client is sent.
 * {@link #project} writes a dw-library project: its script and the script's scenario "default".
 */
public final class ScenarioProjects {

    public static final String SCRIPT = "src/main/dw/main.dwl";
    public static final String SAMPLES = "src/test/resources/main";

    /**
     * Public so tests can fetch command factories and services from the same object graph the
     * server uses.
     */
    public final Injector injector = Guice.createInjector(new DWLSPModule());
    /**
     * Each entry is a pair of client method name and first argument, or null when the call had no
     * arguments. A copy-on-write list lets the server add entries from its own threads while a
     * test reads them.
     */
    public final List<Object[]> sent = new CopyOnWriteArrayList<>();
    public final LanguageServer server;
    public final DataWeaveProtocolService protocol;
    public final ProjectKind kind;
    /**
     * Field initializers run in textual order, so injector already exists here, and this set is
     * ready before the constructor body uses it.
     */
    private final Set<WorkspaceLifecycle> lifecycles = injector.getInstance(Key.get(new TypeLiteral<Set<WorkspaceLifecycle>>() {}));

    static {
        try {
            // Runs once when the class loads, so the properties are set before any injector is
            // built. A maven.repo.local already given by the build is kept rather than replaced by
            // a temporary directory.
            System.setProperty("offline", "true");
            if (System.getProperty("maven.repo.local") == null) {
                System.setProperty("maven.repo.local", Files.createTempDirectory("repo").toString());
            }
        } catch (IOException e) {
            // A static initializer cannot throw the checked IOException from createTempDirectory,
            // so it is wrapped, and the class then fails to load.
            throw new IllegalStateException(e);
        }
    }

    public ScenarioProjects(Path folder) throws Exception {
        // The usual case: the initialized notification is sent after initialize.
        this(folder, true);
    }

    /** Without initialized nothing is resolved (a default or BAT project would resolve its modules from remote repositories). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ScenarioProjects(Path folder, boolean initialized) throws Exception {
        // Each lifecycle gets its own new Context and is started right after its own initialize,
        // before any service is created from the handlers.
        lifecycles.forEach(l -> {
            l.initialize(new Context());
            l.start();
        });
        Map<String, ProtocolHandler> handlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, ProtocolHandler>>() {}));
        // createService returns a general type, so both results are cast to the interfaces the
        // handlers under these keys are expected to serve.
        server = (LanguageServer) handlers.get("mule.dx.dataweave").createService(List.of());
        protocol = (DataWeaveProtocolService) handlers.get("mule.dx.dataweave.protocol").createService(List.of());
        // One proxy implements both client interfaces, so the same recorder can be connected to
        // the protocol service and to the language server.
        Object client = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LanguageClient.class, DataWeaveProtocolClient.class},
                (proxy, method, args) -> switch (method.getName()) {
                    // Object methods are answered here so they never land in sent, and the proxy
                    // keeps consistent identity-based hashing and equality.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "client";
                    default -> {
                        // Only the first argument of a call is recorded.
                        sent.add(new Object[] {method.getName(), args == null ? null : args[0]});
                        // Requests that return a CompletableFuture get one that is already
                        // completed with null, so the server is never left waiting for a client
                        // reply. Any other return type gets null, which suits void notifications.
                        yield method.getReturnType() == CompletableFuture.class ? CompletableFuture.completedFuture(null) : null;
                    }
                });
        ((ClientAware) protocol).connect(client);
        ((org.eclipse.lsp4j.services.LanguageClientAware) server).connect((LanguageClient) client);
        // The same string form is used for the workspace folder and for the project-kind lookup
        // below, so both refer to one key.
        String uri = uri(folder);
        InitializeParams params = new InitializeParams();
        params.setWorkspaceFolders(List.of(new WorkspaceFolder(uri, folder.getFileName().toString())));
        // Blocks until initialize completes; a TimeoutException after 30 seconds aborts the
        // constructor.
        server.initialize(params).get(30, TimeUnit.SECONDS);
        if (initialized) {
            server.initialized(new InitializedParams());
        }
        // get is called unconditionally, so construction fails if the folder was not given a
        // project kind.
        kind = injector.getInstance(WorkspaceServiceManager.class).projectKind(uri).get();
    }

    public static Path project(Path folder) throws IOException {
        // The pom declares dw-library packaging. The script maps payload.user to name. Scenario
        // default holds input payload.json with user "ann" and the expected output out.json
        // {"name": "ann"}, which is exactly what the script yields on that input.
        write(folder.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>lib</artifactId>"
                + "<version>1.0.0</version><packaging>dw-library</packaging></project>");
        write(folder.resolve(SCRIPT), "%dw 2.0\noutput application/json\n---\n{ name: payload.user }\n");
        write(folder.resolve(SAMPLES + "/default/inputs/payload.json"), "{\"user\": \"ann\", \"age\": 3}");
        write(folder.resolve(SAMPLES + "/default/out.json"), "{\"name\": \"ann\"}");
        return folder;
    }

    public static void write(Path file, String content) throws IOException {
        // Parent folders are created first so deeply nested sample paths can be written;
        // writeString replaces any existing content.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    public static String uri(Path path) {
        return "file://" + path.toAbsolutePath();
    }

    public ExecuteToolResult tool(String name, Map<String, Object> args) throws Exception {
        // Waits at most 30 seconds for the tool result.
        return protocol.executeTool(new ExecuteToolRequest(name, args)).get(30, TimeUnit.SECONDS);
    }

    public Object run(Command command) throws Exception {
        // The command's id and arguments are passed unchanged to workspace/executeCommand, and the
        // result is awaited for up to 30 seconds.
        return server.getWorkspaceService().executeCommand(new ExecuteCommandParams(command.getCommand(), command.getArguments()))
                .get(30, TimeUnit.SECONDS);
    }

    /** The argument of the last call of the given client method, or null. */
    public Object lastSent(String method) {
        // reduce keeps the last matching entry. A null result means either no such call or a call
        // recorded with a null argument.
        return sent.stream().filter(s -> s[0].equals(method)).reduce((a, b) -> b).map(s -> s[1]).orElse(null);
    }

    public void close() throws Exception {
        // Shutdown is awaited before the lifecycles stop; exit is not sent.
        server.shutdown().get(30, TimeUnit.SECONDS);
        lifecycles.forEach(WorkspaceLifecycle::stop);
    }
}
