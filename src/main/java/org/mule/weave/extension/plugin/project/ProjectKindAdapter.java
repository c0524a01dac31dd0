/*
 * Adapts a platform Project to the language server's ProjectKind contract. The constructor builds
 * a fixed set of legacy tooling services around one event bus and a composite virtual file system.
 * The project's structure, dependency, build, metadata and sample data components are looked up
 * lazily and then cached. initialize, initialized and shutdown take those services, the components
 * and the WeaveService instances from the WeaveServiceManager through each lifecycle step. A
 * ProjectLifeCycleState guard decides whether each step may run. Annotation processors, code
 * actions and validators come from the ProjectExtensionsManager for this project.
 */
package org.mule.weave.extension.plugin.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.mule.dx.platform.api.component.ComponentLifecycle;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.builder.WeaveBuildComponent;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.component.metadata.WeaveMetadataProviderComponent;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.api.extension.action.WeaveCodeActionProvider;
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorBinding;
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorExtension;
import org.mule.weave.extension.api.extension.validation.WeaveValidator;
import org.mule.weave.extension.api.lifecycle.LanguageServerLifecycle;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.api.services.WeaveService;
import org.mule.weave.extension.plugin.common.DefaultBuilderComponent;
import org.mule.weave.extension.plugin.common.DefaultDependencyComponent;
import org.mule.weave.extension.plugin.common.DefaultMetadataProviderComponent;
import org.mule.weave.extension.plugin.common.DefaultProjectStructureComponent;
import org.mule.weave.extension.plugin.common.DefaultSampleDataComponent;
import org.mule.weave.lsp.IDEExecutors;
import org.mule.weave.lsp.actions.CodeActionsManagerService;
import org.mule.weave.lsp.agent.SettingsBasedAgentClasspathResolver;
import org.mule.weave.lsp.agent.WeaveAgentService;
import org.mule.weave.lsp.indexer.LSPWeaveIndexService;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.components.SampleDataComponent;
import org.mule.weave.lsp.project.events.OnProjectStarted;
import org.mule.weave.lsp.project.events.ProjectStartedEvent;
import org.mule.weave.lsp.project.events.ProjectStoppedEvent;
import org.mule.weave.lsp.services.AgentBasedDataFormatDescriptorProviderService;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.services.DataWeaveDependencyManagerService;
import org.mule.weave.lsp.services.DataWeaveTestService;
import org.mule.weave.lsp.services.DataWeaveToolingService;
import org.mule.weave.lsp.services.MetricsService;
import org.mule.weave.lsp.services.PreviewService;
import org.mule.weave.lsp.services.ToolingService;
import org.mule.weave.lsp.services.WeaveScenarioManagerService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.lsp.utils.InternalEventBus;
import org.mule.weave.lsp.vfs.CustomLoaderVirtualFileSystem;
import org.mule.weave.lsp.vfs.JarFileNameIdentifierResolver;
import org.mule.weave.lsp.vfs.LibrariesVirtualFileSystem;
import org.mule.weave.lsp.vfs.ProjectFileSystemService;
import org.mule.weave.lsp.vfs.resource.CustomLoaderResourceResolver;
import org.mule.weave.v2.api.tooling.location.ResourceIdentifier;
import org.mule.weave.v2.editor.CompositeFileSystem;
import org.mule.weave.v2.editor.VirtualFileSystem;

/**
 * The lifecycle methods are synchronized on the instance, so state checks and transitions cannot
 * interleave; the lazy component getters are not synchronized themselves.
 */
public class ProjectKindAdapter implements ProjectKind {

    private final Project project;
    private final ProjectMetadata projectMetadata;
    private final ProjectExtensionsManager projectExtensionsManager;
    private final ProjectKindContext context;
    private final ClientLogger clientLogger;
    private final WeaveServiceManager weaveServiceManager;
    private final InternalEventBus eventBus;
    private final String projectKindName;
    /**
     * Starts as STOPPED, so initialize is the first call allowed; each lifecycle method advances
     * the state with nextState only when its guard passes, so a repeated or out-of-order call does
     * nothing.
     */
    private ProjectLifeCycleState state = ProjectLifeCycleState.STOPPED;

    private WorkspaceServiceManager workspaceServiceManager;
    /**
     * This field and the component fields below stay null until their getter first runs; after
     * that the getter returns the same cached instance.
     */
    private SampleDataComponent sampleData;

    private WeaveMetadataProviderComponent metadataProvider;

    private WeaveDependencyComponent dependencyManager;

    private WeaveBuildComponent buildManager;

    private WeaveProjectStructureComponent structureProvider;
    /**
     * Assigned by createLegacyToolingServices while the constructor runs.
     */
    private VirtualFileSystem globalVFS;

    /**
     * The constructor replaces this with an immutable List.of; its order sets the order of
     * lifecycle calls and decides which match toolingService returns first.
     */
    private List<ToolingService> legacyServices = new ArrayList<>();

    /**
     * Set to true when initialized completes; shutdown does not clear it.
     */
    private AtomicBoolean projectStarted = new AtomicBoolean(false);

    /**
     * Captured at construction in nanoseconds; the start metric divides the elapsed difference by
     * 1,000,000 to get milliseconds, e.g. 2,500,000,000 ns elapsed reports 2500.
     */
    private Long initTime = System.nanoTime();

    public ProjectKindAdapter(Project project, ProjectMetadata projectMetadata, ProjectExtensionsManager projectExtensionsManager, ProjectKindContext context, WorkspaceServiceManager workspaceServiceManager, WeaveServiceManager weaveServiceManager, String projectKindName) {
        this.project = project;
        this.projectMetadata = projectMetadata;
        this.projectExtensionsManager = projectExtensionsManager;
        this.context = context;
        this.workspaceServiceManager = workspaceServiceManager;
        this.clientLogger = context.loggerFactory().createLogger(ProjectKindAdapter.class);
        this.weaveServiceManager = weaveServiceManager;
        // Each adapter owns its own event bus, which dispatches on the shared IDE events executor;
        // the services built below all receive this same instance.
        this.eventBus = new InternalEventBus(IDEExecutors.eventsExecutor());
        this.projectKindName = projectKindName;
        // Must stay last: it reads eventBus, context, workspaceServiceManager,
        // projectExtensionsManager and, through customAnnotations, clientLogger, so all of them
        // must already be assigned.
        this.createLegacyToolingServices();
    }

    @Override
    public VirtualFileSystem vfs() {
        return this.globalVFS;
    }

    @Override
    public <T extends ToolingService> T toolingService(Class<T> toolingService) {
        // Returns the first legacy service that is an instance of the requested type, so asking
        // for a supertype yields whichever matching service comes first in legacyServices; a type
        // with no match throws RuntimeException instead of returning null.
        return this.legacyServices.stream().filter(toolingService::isInstance).findFirst().map(toolingService::cast).orElseThrow(() -> new RuntimeException("Unable to find tooling service " + toolingService));
    }

    @Override
    public Project project() {
        return this.project;
    }

    @Override
    public ProjectMetadata projectMetadata() {
        return this.projectMetadata;
    }

    @Override
    public InternalEventBus eventBus() {
        return this.eventBus;
    }

    @Override
    public synchronized void initialize() {
        // Runs only from STOPPED; the state then becomes INITIALIZE, which allows initialized and
        // shutdown.
        if (this.state.canBeInitialize()) {
            // Legacy services are initialized before the project components and the weave
            // services, and each receives this adapter and its event bus.
            for (ToolingService legacyService : this.legacyServices) {
                legacyService.initialize(this, eventBus());
            }
            structureComponent().initialize();
            dependencyManager().initialize();
            buildManager().initialize();
            metadataProvider().initialize();
            sampleDataManager().initialize();
            // Context is injected into each weave service here, before its own initialize;
            // initialized and shutdown do not inject again.
            processWeaveService((service) -> {
                injectContextIfRequired(service);
                service.initialize();
            });


            // Reports the time (in ms) it took to open a DataWeave project once it has started
            if (project.hasNature(Nature.DW_NATURE_PROJECT)) {
                // The listener runs when initialized publishes ProjectStartedEvent, so the
                // reported time spans from construction to that event; MetricsService is in
                // legacyServices, so the toolingService lookup finds it.
                this.eventBus.register(ProjectStartedEvent.PROJECT_STARTED(), (OnProjectStarted) (project -> {
                    toolingService(MetricsService.class).trackDataWeaveProjectOpened((System.nanoTime() - this.initTime) / 1000000, getWeaveVersion(), this.projectKindName);
                }));
            }
            this.state = this.state.nextState();
        }
    }

    /**
     * Builds every legacy service, wiring each to the same event bus, file systems and tooling
     * service; construction follows dependency order, and two links are closed afterwards by
     * setters because their targets are created later.
     */
    private void createLegacyToolingServices() {
        final InternalEventBus internalEventBus = eventBus();
        final ProjectMetadata metadata = context.projectMetadata();
        // One jar-name resolver is shared by the libraries file system and the project file
        // system.
        final JarFileNameIdentifierResolver jarFileNameIdentifierResolver = new JarFileNameIdentifierResolver();
        LibrariesVirtualFileSystem librariesVFS = new LibrariesVirtualFileSystem(jarFileNameIdentifierResolver);
        ProjectFileSystemService projectFileSystem = new ProjectFileSystemService(jarFileNameIdentifierResolver);
        // One resolver per loader constant JAVA, JSONSCHEMA and XMLSCHEMA, each paired with its
        // extension constant and the shared event bus.
        List<CustomLoaderResourceResolver> customLoaderResourceResolvers = List.of(new CustomLoaderResourceResolver(ModuleLoaderConstants.JAVA, ModuleLoaderConstants.JAVA, internalEventBus),
                new CustomLoaderResourceResolver(ModuleLoaderConstants.JSONSCHEMA, ModuleLoaderConstants.JSON_EXTENSION, internalEventBus),
                new CustomLoaderResourceResolver(ModuleLoaderConstants.XMLSCHEMA, ModuleLoaderConstants.XSD_EXTENSION, internalEventBus));

        // Combines one virtual file system per custom loader into a single composite one
        Optional<VirtualFileSystem> virtualFileSystem = customLoaderResourceResolvers.stream().<VirtualFileSystem>map((clr) -> new CustomLoaderVirtualFileSystem(clr, internalEventBus)).reduce(CompositeFileSystem::new);

        CompositeFileSystem projectAndLibs = new CompositeFileSystem(projectFileSystem, librariesVFS);
        // reduce nests the loader file systems pairwise, e.g. Composite(Composite(java,
        // jsonschema), xmlschema), and that result is wrapped together with the project and
        // library file systems; orElse would only be reached with an empty resolver list, which
        // the fixed three-entry list rules out.
        globalVFS = virtualFileSystem.map((customLoaderVFS) -> {
            return new CompositeFileSystem(projectAndLibs, customLoaderVFS);
        }).orElse(projectAndLibs);


        // Built over the project file system alone; it is also placed in legacyServices, so it
        // follows the same lifecycle as the others.
        LSPWeaveIndexService indexService =
                new LSPWeaveIndexService(context.loggerFactory(),
                        projectFileSystem,
                        context.jobManagerService());


        // customAnnotations runs here during construction, so the factory gets the annotation
        // bindings as they stand at this point; the descriptor provider is attached later, once it
        // exists.
        DefaultWeaveToolingServiceFactory toolingServiceFactory = new DefaultWeaveToolingServiceFactory(globalVFS,
                customLoaderResourceResolvers,
                indexService,
                customAnnotations());

        DataWeaveToolingService dataWeaveToolingService = new DataWeaveToolingService(metadata, globalVFS,
                workspaceServiceManager.diagnosticsPublisherService(),
                toolingServiceFactory,
                IDEExecutors.defaultExecutor());


        WeaveScenarioManagerService scenarioService = new WeaveScenarioManagerService(dataWeaveToolingService,
                workspaceServiceManager.workspaceEditService(),
                context.client(),
                globalVFS);

        SettingsBasedAgentClasspathResolver agentClasspathResolver = new SettingsBasedAgentClasspathResolver(metadata);
        // The agent needs the tooling service and the scenario service, so both must be created
        // before it.
        WeaveAgentService weaveAgentService = new WeaveAgentService(dataWeaveToolingService,
                IDEExecutors.defaultExecutor(),
                context.loggerFactory(),
                metadata,
                scenarioService,
                agentClasspathResolver);


        AgentBasedDataFormatDescriptorProviderService descriptorProviderService = new AgentBasedDataFormatDescriptorProviderService(weaveAgentService);
        DataWeaveTestService weaveTestManager = new DataWeaveTestService(context.client(),
                projectFileSystem,
                context.loggerFactory(),
                context.jobManagerService(),
                weaveAgentService,
                metadata,
                eventBus);

        PreviewService previewService = new PreviewService(weaveAgentService,
                context.client(),
                dataWeaveToolingService,
                context.jobManagerService());

        DataWeaveDependencyManagerService dependencyManagerImpl = new DataWeaveDependencyManagerService(context.client());
        CodeActionsManagerService codeActionsManagerService = new CodeActionsManagerService(dataWeaveToolingService);
        // List.of makes the list immutable and throws on a null element, so every entry, including
        // the translator service from workspaceServiceManager, must be non-null; MetricsService is
        // created inline and reached later only through toolingService.
        this.legacyServices = List.of(dependencyManagerImpl,
                weaveAgentService,
                descriptorProviderService,
                dataWeaveToolingService,
                previewService,
                scenarioService,
                indexService,
                projectFileSystem,
                librariesVFS,
                weaveTestManager,
                codeActionsManagerService,
                workspaceServiceManager.textDocumentTranslatorService(),
                new MetricsService(context.client()));
        // Set after construction to break a cycle: the descriptor provider needs the agent, the
        // agent needs the tooling service, and the tooling service needs this factory.
        toolingServiceFactory.setDescriptorProviderService(descriptorProviderService);

        // The resolvers were created before the agent existed, so the agent is attached to each
        // one now.
        for (CustomLoaderResourceResolver customLoaderResourceResolver : customLoaderResourceResolvers) {
            customLoaderResourceResolver.setAgent(weaveAgentService);
        }
    }

    @Override
    public synchronized void shutdown() {
        // Allowed from INITIALIZE or INITIALIZED; from INITIALIZED the state moves to STOPPED,
        // which makes initialize possible again.
        if (this.state.canBeStopped()) {
            // Legacy services stop first, then the components, then the weave services; the
            // stopped event is fired only after the state has changed.
            for (ToolingService legacyService : this.legacyServices) {
                legacyService.stop();
            }
            structureComponent().shutdown();
            dependencyManager().shutdown();
            buildManager().shutdown();
            metadataProvider().shutdown();
            sampleDataManager().shutdown();
            processWeaveService(LanguageServerLifecycle::shutdown);
            this.state = this.state.nextState();
            eventBus().fire(new ProjectStoppedEvent(context.projectMetadata()));
        }
    }

    private void processWeaveService(Consumer<WeaveService> callback) {
        // The manager is asked again on every call, so each lifecycle step acts on whatever list
        // it returns at that moment.
        weaveServiceManager.servicesFor(project).forEach(callback);
    }

    @Override
    public synchronized void initialized() {
        // Runs only from INITIALIZE, that is after a successful initialize; unlike initialize, the
        // components are notified before the legacy services.
        if (this.state.canBeInitialized()) {
            structureComponent().initialized();
            dependencyManager().initialized();
            buildManager().initialized();
            metadataProvider().initialized();
            sampleDataManager().initialized();
            for (ToolingService legacyService : this.legacyServices) {
                legacyService.initialized();
            }
            processWeaveService(LanguageServerLifecycle::initialized);
            // isStarted already returns true before ProjectStartedEvent is fired, so listeners
            // such as the metrics one see a started project.
            this.projectStarted.compareAndSet(false, true);
            this.state = this.state.nextState();
            eventBus().fire(new ProjectStartedEvent(context.projectMetadata()));
        }
    }

    @Override
    public boolean isStarted() {
        return this.projectStarted.get();
    }

    @Override
    public WeaveProjectStructure structure() {
        // Forces the lazy lookup of the structure component, even when initialize has not run yet.
        return structureComponent().structure(context.projectMetadata());
    }

    /**
     * Lookup pattern shared by all five component getters: prefer a component registered under the
     * API type, fall back to the Default implementation class, otherwise throw; context is
     * injected only on the first lookup and the instance is then cached.
     */
    private WeaveProjectStructureComponent structureComponent() {
        if (this.structureProvider == null) {
            WeaveProjectStructureComponent weaveProjectStructureComponent = this.project.getComponent(WeaveProjectStructureComponent.class).
                    or(() -> this.project.getComponent(DefaultProjectStructureComponent.class)).
                    orElseThrow(() -> new RuntimeException("Unable to find: `" + WeaveProjectStructureComponent.class + "` component registered."));
            injectContextIfRequired(weaveProjectStructureComponent);
            this.structureProvider = weaveProjectStructureComponent;
        }
        return this.structureProvider;
    }

    @Override
    public WeaveAnnotationProcessorBinding[] customAnnotations() {
        // Keyed by resource identifier so each resource keeps one binding; as a HashMap it gives
        // the returned array no defined order.
        Map<ResourceIdentifier, WeaveAnnotationProcessorBinding> bindingsPerResourceIdentifier = new HashMap<>();
        final List<WeaveAnnotationProcessorExtension> weaveAnnotationProcessorExtensions = projectExtensionsManager.annotationsFor(project);
        for (WeaveAnnotationProcessorExtension weaveAnnotationProcessorExtension : weaveAnnotationProcessorExtensions) {
            final WeaveAnnotationProcessorBinding[] annotationProcessorsRegistry = weaveAnnotationProcessorExtension.createAnnotationProcessorsBindings();
            // The first binding registered for a resource wins; later ones are ignored
            Arrays.stream(annotationProcessorsRegistry).forEach((binding) -> {
                // Example: if two extensions both bind the same resource, the binding from the
                // extension earlier in the annotationsFor list is kept and the later one only logs
                // a warning naming its processor; the same applies within one extension's array.
                if (!bindingsPerResourceIdentifier.containsKey(binding.getResourceIdentifier())) {
                    bindingsPerResourceIdentifier.put(binding.getResourceIdentifier(), binding);
                } else {
                    clientLogger.logWarning("WeaveAnnotationProcessorBinding with DWAnnotationProcessor: '" + binding.getAnnotationProcessor() + "' ignored as there is already a binding registered for the resource: " + binding.getResourceIdentifier().getFQNIdentifier());
                }
            });
        }
        // No extensions or no bindings yield an empty array, not null.
        return bindingsPerResourceIdentifier.values().toArray(new WeaveAnnotationProcessorBinding[0]);
    }

    @Override
    public WeaveCodeActionProvider[] customCodeActions() {
        // Each call asks every extension to create new providers; the arrays are joined in
        // extension order with no de-duplication.
        return projectExtensionsManager.actionsFor(project).stream()
                .flatMap((extension) -> Arrays.stream(extension.createCodeActions(project)))
                .toArray(WeaveCodeActionProvider[]::new);
    }

    @Override
    public WeaveValidator[] customValidators() {
        // Built the same way as customCodeActions, with new validators on every call.
        return projectExtensionsManager.validatorsFor(project).stream()
                .flatMap((extension) -> Arrays.stream(extension.createValidators(project)))
                .toArray(WeaveValidator[]::new);
    }

    @Override
    public WeaveDependencyComponent dependencyManager() {
        if (this.dependencyManager == null) {
            WeaveDependencyComponent weaveDependencyManager = project.getComponent(WeaveDependencyComponent.class).
                    or(() -> project.getComponent(DefaultDependencyComponent.class)).
                    orElseThrow(() -> new RuntimeException("Unable to find: `" + WeaveDependencyComponent.class + "` component registered."));
            injectContextIfRequired(weaveDependencyManager);
            this.dependencyManager = weaveDependencyManager;
        }
        return dependencyManager;
    }

    @Override
    public WeaveBuildComponent buildManager() {
        if (this.buildManager == null) {
            WeaveBuildComponent weaveBuildManager = project.getComponent(WeaveBuildComponent.class).
                    or(() -> project.getComponent(DefaultBuilderComponent.class)).
                    orElseThrow(() -> new RuntimeException("Unable to find: `" + WeaveBuildComponent.class + "` component registered."));
            injectContextIfRequired(weaveBuildManager);
            this.buildManager = weaveBuildManager;
        }
        return this.buildManager;
    }

    @Override
    public SampleDataComponent sampleDataManager() {
        if (this.sampleData == null) {
            this.sampleData = project.getComponent(SampleDataComponent.class).
                    or(() -> project.getComponent(DefaultSampleDataComponent.class)).
                    orElseThrow(() -> new RuntimeException("Unable to find: `" + SampleDataComponent.class + "` component registered."));
            injectContextIfRequired(this.sampleData);
        }
        return this.sampleData;
    }

    @Override
    public WeaveMetadataProviderComponent metadataProvider() {
        if (this.metadataProvider == null) {
            WeaveMetadataProviderComponent weaveMetadataProviderComponent = project.getComponent(WeaveMetadataProviderComponent.class).
                    or(() -> project.getComponent(DefaultMetadataProviderComponent.class)).
                    orElseThrow(() -> new RuntimeException("Unable to find: `" + WeaveMetadataProviderComponent.class + "` component registered."));
            injectContextIfRequired(weaveMetadataProviderComponent);
            this.metadataProvider = weaveMetadataProviderComponent;
        }
        return this.metadataProvider;
    }

    private void injectContextIfRequired(ComponentLifecycle component) {
        // Only components that implement ProjectKindContextAware receive the context and this
        // adapter; other components are left as they are.
        if (component instanceof ProjectKindContextAware) {
            ((ProjectKindContextAware) component).injectContext(context, this);
        }
    }

    @Override
    public String toString() {
        return "ProjectKindAdapter{" +
                "project=" + project.getName() +
                ", projectKindName='" + projectKindName + '\'' +
                '}';
    }
}
