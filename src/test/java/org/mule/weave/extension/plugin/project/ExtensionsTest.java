/*
 * Starts the DataWeave language server through Guice with extensions bound by Multibinder, then
 * checks how the workspace and the project kind use them. Commands reach executeCommand; code
 * actions and validators come only from extensions that accept the project and are made afresh on
 * every call; for annotation processors, the first binding for each resource is kept. serve
 * connects a proxy client that stores logMessage text in clientLog and initializes the server on
 * the temporary home folder. projectKind builds an injector from DWLSPModule and the given
 * bindings, serves it, and returns the ProjectKindAdapter for that folder.
 */
package org.mule.weave.extension.plugin.project;

import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.Binder;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.services.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.extension.action.WeaveCodeActionProvider;
import org.mule.weave.extension.api.extension.action.WeaveCodeActionProviderExtension;
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorBinding;
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorExtension;
import org.mule.weave.extension.api.extension.command.WeaveCommand;
import org.mule.weave.extension.api.extension.command.WeaveCommandProviderWorkspaceExtension;
import org.mule.weave.extension.api.extension.validation.WeaveValidator;
import org.mule.weave.extension.api.extension.validation.WeaveValidatorProviderExtension;
import org.mule.weave.extension.plugin.DWLSPModule;
import org.mule.weave.extension.plugin.DataWeaveLSPComponent;
import org.mule.weave.lsp.indexer.LSPWeaveIndexService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.v2.api.tooling.annotation.DWAnnotationProcessor;
import org.mule.weave.v2.editor.WeaveToolingService;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

import scala.Option;

class ExtensionsTest {

    @TempDir
    Path home;
    /**
     * A concurrent list, so the proxy client can append while the test streams over it.
     */
    private final List<String> clientLog = new CopyOnWriteArrayList<>();
    /**
     * Two distinct processors compared by identity: first is bound under each extension's own name
     * and second always under a::Annotations.
     */
    private final DWAnnotationProcessor first = new DWAnnotationProcessor() {};
    private final DWAnnotationProcessor second = new DWAnnotationProcessor() {};

    /** Creates items named after it, for the projects the predicate accepts. */
    private class Extension implements WeaveCodeActionProviderExtension, WeaveValidatorProviderExtension, WeaveAnnotationProcessorExtension {
        private final String name;
        /**
         * Decides accept, and so which projects get this extension's actions and validators.
         */
        private final Predicate<Project> accepts;

        Extension(String name, Predicate<Project> accepts) {
            this.name = name;
            this.accepts = accepts;
        }

        public boolean accept(Project project) {return accepts.test(project);}

        /**
         * Every call builds a new provider whose toString returns the name; the adapter test
         * relies on both.
         */
        public WeaveCodeActionProvider[] createCodeActions(Project project) {return new WeaveCodeActionProvider[] {new WeaveCodeActionProvider() {public String toString() {return name;}}};}

        public WeaveValidator[] createValidators(Project project) {return new WeaveValidator[] {new WeaveValidator() {public String toString() {return name;}}};}

        /**
         * For the extension named a::Annotations, both bindings target the same resource: first,
         * then second.
         */
        public WeaveAnnotationProcessorBinding[] createAnnotationProcessorsBindings() {
            return new WeaveAnnotationProcessorBinding[] {binding(name, first), binding("a::Annotations", second)};
        }
    }

    private static WeaveAnnotationProcessorBinding binding(String resource, DWAnnotationProcessor processor) {
        return new WeaveAnnotationProcessorBinding(new NameIdentifier(resource, Option.empty()), processor);
    }

    @SafeVarargs
    private static <T> void bind(Binder binder, Class<T> type, T... extensions) {
        // Each newSetBinder call for the same type adds to one shared set, so all the given
        // extensions are collected.
        Arrays.stream(extensions).forEach(extension -> Multibinder.newSetBinder(binder, type).addBinding().toInstance(extension));
    }

    /** Serves the injector's language server on the folder to a client that keeps its log. */
    private LanguageServer serve(Injector injector) throws Exception {
        // The proxy client answers null to every method; only logMessage records anything.
        LanguageServer server = injector.getInstance(DataWeaveLSPComponent.class).createService(List.of());
        ((LanguageClientAware) server).connect((LanguageClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LanguageClient.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("logMessage")) {
                        clientLog.add(((MessageParams) args[0]).getMessage());
                    }
                    return null;
                }));
        InitializeParams params = new InitializeParams();
        params.setWorkspaceFolders(List.of(new WorkspaceFolder(home.toUri().toString(), "home")));
        server.initialize(params).get(30, TimeUnit.SECONDS);
        return server;
    }

    private ProjectKindAdapter projectKind(Module extensions) throws Exception {
        Injector injector = Guice.createInjector(new DWLSPModule(), extensions);
        serve(injector);
        // The kind is looked up by the same home URI that serve opened.
        return (ProjectKindAdapter) injector.getInstance(WorkspaceServiceManager.class).projectKind(home.toUri().toString()).get();
    }

    @Test
    void workspaceCommandsReachTheCommandManager() throws Exception {
        WeaveCommand echo = new WeaveCommand() {
            public String commandId() {return "test.echo";}

            // Echoes the first argument: "hi" gives "echo hi".
            public Object execute(ExecuteCommandParams params) {return "echo " + params.getArguments().get(0);}
        };
        LanguageServer server = serve(Guice.createInjector(new DWLSPModule(),
                binder -> bind(binder, WeaveCommandProviderWorkspaceExtension.class, () -> new WeaveCommand[] {echo})));

        assertEquals("echo hi", server.getWorkspaceService().executeCommand(new ExecuteCommandParams("test.echo", List.of("hi"))).get(30, TimeUnit.SECONDS));
    }

    @Test
    void adapterCreatesActionsAndValidatorsOfAcceptingExtensionsOnEachCall() throws Exception {
        // The project name is compared with the temporary folder's name, so only taken accepts
        // this project.
        String name = home.getFileName().toString();
        ProjectKindAdapter kind = projectKind(binder -> {
            // The accepting extension comes first for actions and last for validators, so the
            // result does not depend on its position.
            bind(binder, WeaveCodeActionProviderExtension.class, new Extension("taken", p -> p.getName().equals(name)), new Extension("left", p -> false));
            bind(binder, WeaveValidatorProviderExtension.class, new Extension("left", p -> false), new Extension("taken", p -> p.getName().equals(name)));
        });

        WeaveCodeActionProvider[] actions = kind.customCodeActions();
        assertEquals("[taken]", Arrays.toString(actions));
        // A different instance on the second call shows the extension is asked again rather than
        // the result being cached.
        assertNotSame(actions[0], kind.customCodeActions()[0]);
        WeaveValidator[] validators = kind.customValidators();
        assertEquals("[taken]", Arrays.toString(validators));
        assertNotSame(validators[0], kind.customValidators()[0]);
    }

    @Test
    void firstAnnotationBindingPerResourceWinsAndEachToolingServiceGetsThem() throws Exception {
        // a yields a→first and a→second (a duplicate), b yields b→first and a→second (another
        // duplicate), and c's bindings are not in the result, which gives 2 bindings and 2 log
        // messages.
        ProjectKindAdapter kind = projectKind(binder -> bind(binder, WeaveAnnotationProcessorExtension.class,
                new Extension("a::Annotations", p -> true), new Extension("b::Annotations", p -> true), new Extension("c::Annotations", p -> false)));
        // Drops the messages logged while the server started, so only those from customAnnotations
        // are counted.
        clientLog.clear();

        WeaveAnnotationProcessorBinding[] bindings = kind.customAnnotations();
        assertEquals(2, bindings.length);
        assertTrue(Arrays.stream(bindings).allMatch(binding -> binding.getAnnotationProcessor() == first));
        assertEquals(2, clientLog.stream().filter(message -> message.contains("already a binding registered for the resource: a::Annotations")).count());

        // The factory gets the two kept bindings; each create call must give a service holding
        // both.
        DefaultWeaveToolingServiceFactory factory = new DefaultWeaveToolingServiceFactory(kind.vfs(), List.of(),
                kind.toolingService(LSPWeaveIndexService.class), bindings);
        for (WeaveToolingService service : List.of(factory.create(), factory.create())) {
            assertEquals(2, service.annotationProcessors().size());
            // b::Annotations maps to first, the processor from the b extension's first binding.
            assertSame(first, service.annotationProcessors().apply(new NameIdentifier("b::Annotations", Option.empty())));
        }
    }
}
