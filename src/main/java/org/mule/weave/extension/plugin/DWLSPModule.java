/*
 * Guice module that wires the DataWeave language-server plugin into the platform. configure()
 * links service interfaces to their default implementations and fills two multibinder sets: one
 * with four project initializers and one with a single workspace lifecycle. The @ProvidesIntoSet
 * methods add component factories, plus one LLM tool provider, to Guice multibound sets. The
 * @ProvidesIntoMap methods register two protocol handlers under string keys. Each provider method
 * only asks the injector for a concrete class, so that class's own scope annotation and injected
 * constructor decide whether instances are shared. A named singleton event bus is also provided.
 */
package org.mule.weave.extension.plugin;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.ProvidesIntoMap;
import com.google.inject.multibindings.ProvidesIntoSet;
import com.google.inject.multibindings.StringMapKey;
import com.google.inject.name.Named;

import org.mule.dx.platform.api.MuleDXModule;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.component.WorkspaceLifecycle;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.dx.platform.api.utils.eventbus.EventBus;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.WeaveLanguageServerBuilder;
import org.mule.weave.extension.api.extension.command.WeaveCreateInputSampleCommandFactory;
import org.mule.weave.extension.api.extension.command.WeaveRunPreviewCommandFactory;
import org.mule.weave.extension.api.llm.tools.LLMToolProvider;
import org.mule.weave.extension.api.metadata.DWTypeTransformer;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.plugin.bat.dependencies.BatDependenciesComponentFactory;
import org.mule.weave.extension.plugin.bat.features.BatFeatureDescriptorComponentFactory;
import org.mule.weave.extension.plugin.bat.metadata.BatMetadataProviderComponentFactory;
import org.mule.weave.extension.plugin.bat.project.BatProjectInitializer;
import org.mule.weave.extension.plugin.bat.structure.BatProjectStructureComponentFactory;
import org.mule.weave.extension.plugin.command.DefaultWeaveCreateInputSampleCommandFactory;
import org.mule.weave.extension.plugin.command.DefaultWeaveRunPreviewCommandFactory;
import org.mule.weave.extension.plugin.common.DefaultBuilderComponentFactory;
import org.mule.weave.extension.plugin.common.DefaultDependencyComponentFactory;
import org.mule.weave.extension.plugin.common.DefaultMetadataProviderComponentFactory;
import org.mule.weave.extension.plugin.common.DefaultProjectStructureComponentFactory;
import org.mule.weave.extension.plugin.common.DefaultSampleDataComponentFactory;
import org.mule.weave.extension.plugin.llm.tools.BasicWeaveLLMToolProvider;
import org.mule.weave.extension.plugin.llm.tools.LLMToolManager;
import org.mule.weave.extension.plugin.lsp.DefaultWorkspaceServiceManager;
import org.mule.weave.extension.plugin.lsp.WorkspaceExtensionsManager;
import org.mule.weave.extension.plugin.lsp.jobs.DefaultJobManagerServiceProvider;
import org.mule.weave.extension.plugin.lsp.jobs.JobManagerServiceProvider;
import org.mule.weave.extension.plugin.maven.builder.MavenBuildManagerFactory;
import org.mule.weave.extension.plugin.maven.components.MultiModuleMavenDependencyModelManagerFactory;
import org.mule.weave.extension.plugin.maven.dependencies.MavenDependencyComponentFactory;
import org.mule.weave.extension.plugin.maven.features.MavenFeatureDescriptorComponentFactory;
import org.mule.weave.extension.plugin.maven.project.MavenProjectInitializer;
import org.mule.weave.extension.plugin.maven.resolver.DefaultMavenManager;
import org.mule.weave.extension.plugin.maven.resolver.MavenManager;
import org.mule.weave.extension.plugin.maven.sample.MavenSampleDataComponentFactory;
import org.mule.weave.extension.plugin.maven.structure.MavenProjectStructureProviderFactory;
import org.mule.weave.extension.plugin.metadata.DefaultDWTypeTransformer;
import org.mule.weave.extension.plugin.project.DefaultProjectKindFactory;
import org.mule.weave.extension.plugin.project.DefaultWeaveServiceManager;
import org.mule.weave.extension.plugin.project.ProjectExtensionsManager;
import org.mule.weave.extension.plugin.project.WeaveServiceManager;
import org.mule.weave.extension.plugin.protocol.DataWeaveProtocolHandler;
import org.mule.weave.extension.plugin.protocol.DefaultDataWeaveProtocolService;
import org.mule.weave.extension.plugin.services.DefaultDiagnosticServiceFactory;
import org.mule.weave.extension.plugin.services.ast.DefaultAstNodeServiceFactory;
import org.mule.weave.extension.plugin.services.event.EventBroadcastServiceFactory;
import org.mule.weave.extension.plugin.services.filesystem.DefaultProjectVirtualFileSystemServiceFactory;
import org.mule.weave.extension.plugin.services.indexer.DefaultIndexServiceFactory;
import org.mule.weave.extension.plugin.services.mapping.DefaultMappingServiceFactory;
import org.mule.weave.extension.plugin.services.metadata.SampleBasedMetadataProviderServiceFactory;
import org.mule.weave.extension.plugin.services.sample.SampleDataResourcesBasedOnWeaveScenariosServiceFactory;
import org.mule.weave.extension.plugin.sfdc.dependencies.SFDXDependenciesComponentFactory;
import org.mule.weave.extension.plugin.sfdc.features.SFDXFeatureDescriptorComponentFactory;
import org.mule.weave.extension.plugin.sfdc.project.SFDXProjectInitializer;
import org.mule.weave.extension.plugin.sfdc.structure.SFDXProjectStructureComponentFactory;
import org.mule.weave.extension.plugin.spell.features.SpellFeatureDescriptorComponentFactory;
import org.mule.weave.extension.plugin.spell.project.SpellProjectInitializer;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.project.ProjectKindFactory;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

public class DWLSPModule extends MuleDXModule {


    /**
     * Adds an entry to the Guice map of ProtocolHandler keyed by string. Guice rejects a second
     * binding for the same key unless duplicates are permitted, so each key here must stay unique
     * across modules.
     */
    @ProvidesIntoMap
    @StringMapKey("mule.dx.dataweave.protocol")
    @Inject
    public ProtocolHandler weaveProtocolHandler(Injector injector) {
        // getInstance builds the handler through Guice, so its constructor dependencies are
        // injected and its own scope annotation decides whether repeated lookups share an
        // instance.
        return injector.getInstance(DataWeaveProtocolHandler.class);
    }

    @ProvidesIntoMap
    @StringMapKey("mule.dx.dataweave")
    @Inject
    public ProtocolHandler getLsp(Injector injector) {
        return injector.getInstance(DataWeaveLSPComponent.class);
    }

    /**
     * bind(X).to(Y) makes every injection of interface X resolve to Y, so swapping an
     * implementation only needs the target changed here. Requests for the concrete class Y itself
     * bypass these links and are resolved just-in-time.
     */
    @Override
    protected void configure() {
        binder().bind(JobManagerServiceProvider.class).to(DefaultJobManagerServiceProvider.class);
        // DataWeaveLSPComponent and DefaultWeaveLanguageServerBuilder both receive the
        // WorkspaceServiceManager and JobManagerServiceProvider bound here.
        binder().bind(WorkspaceServiceManager.class).to(DefaultWorkspaceServiceManager.class);

        // Project discovery
        binder().bind(ProjectKindFactory.class).to(DefaultProjectKindFactory.class);
        // Untargeted binding of the concrete class: it makes the class an explicit binding of this
        // module instead of a just-in-time one.
        binder().bind(ProjectExtensionsManager.class);

        binder().bind(WorkspaceExtensionsManager.class);

        // Backs the public builder API with DefaultWeaveLanguageServerBuilder. That class has no
        // scope annotation, so each injection gets a fresh builder, and options set by one caller
        // do not carry over to another.
        binder().bind(WeaveLanguageServerBuilder.class).to(DefaultWeaveLanguageServerBuilder.class);

        binder().bind(WeaveRunPreviewCommandFactory.class).to(DefaultWeaveRunPreviewCommandFactory.class);
        binder().bind(WeaveCreateInputSampleCommandFactory.class).to(DefaultWeaveCreateInputSampleCommandFactory.class);

        // DefaultMavenManager is bound both as MavenManager and as a WorkspaceLifecycle below.
        // Unless that class is scoped as a singleton, the two bindings yield separate instances.
        binder().bind(MavenManager.class).to(DefaultMavenManager.class);
        binder().bind(WeaveServiceManager.class).to(DefaultWeaveServiceManager.class);
        binder().bind(DWTypeTransformer.class).to(DefaultDWTypeTransformer.class);

        // DataWeaveLSPComponent and DefaultWeaveLanguageServerBuilder inject this interface and
        // hand the bound service to every language server they create.
        binder().bind(DataWeaveProtocolService.class).to(DefaultDataWeaveProtocolService.class);
        binder().bind(LLMToolManager.class);

        // Set multibinder: every ProjectInitializer added with addBinding() becomes an element of
        // the injectable Set<ProjectInitializer>, and other modules can contribute to the same
        // set.
        Multibinder<ProjectInitializer> projectInitializerMultibinder =
                Multibinder.newSetBinder(binder(), ProjectInitializer.class);
        // Four initializers are registered here, for Maven, BAT, SFDX and Spell projects.
        // Supporting another project kind means adding one more addBinding() line.
        projectInitializerMultibinder.addBinding().to(MavenProjectInitializer.class);
        projectInitializerMultibinder.addBinding().to(BatProjectInitializer.class);
        projectInitializerMultibinder.addBinding().to(SFDXProjectInitializer.class);
        projectInitializerMultibinder.addBinding().to(SpellProjectInitializer.class);

        // This set holds a single element, DefaultMavenManager, which is supplied wherever
        // Set<WorkspaceLifecycle> is injected.
        Multibinder<WorkspaceLifecycle> workspaceLifecycleMultibinder = Multibinder.newSetBinder(binder(), WorkspaceLifecycle.class);
        workspaceLifecycleMultibinder.addBinding().to(DefaultMavenManager.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createDiagnosticsService(Injector injector) {
        return injector.getInstance(DefaultDiagnosticServiceFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createBasedMetadataProviderService(Injector injector) {
        return injector.getInstance(SampleBasedMetadataProviderServiceFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createIndexService(Injector injector) {
        return injector.getInstance(DefaultIndexServiceFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createWeaveSampleDataResourcesService(Injector injector) {
        return injector.getInstance(SampleDataResourcesBasedOnWeaveScenariosServiceFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createAstNodeService(Injector injector) {
        return injector.getInstance(DefaultAstNodeServiceFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createProjectVirtualFileSystemService(Injector injector) {
        return injector.getInstance(DefaultProjectVirtualFileSystemServiceFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createEventBroadcastService(Injector injector) {
        return injector.getInstance(EventBroadcastServiceFactory.class);
    }

    /**
     * Maven-backed factories follow: dependency model manager, project structure and build, then
     * feature descriptor, dependency and sample data further down.
     */
    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createDependencyManagerComponent(Injector injector) {
        return injector.getInstance(MultiModuleMavenDependencyModelManagerFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createProjectStructure(Injector injector) {
        return injector.getInstance(MavenProjectStructureProviderFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createMavenBuild(Injector injector) {
        return injector.getInstance(MavenBuildManagerFactory.class);
    }

    /**
     * The declared return type, LLMToolProvider rather than ComponentFactory<?>, places this
     * element in a separate Set<LLMToolProvider>. It is the only tool provider this module
     * contributes.
     */
    @ProvidesIntoSet
    @Inject
    public LLMToolProvider createWeaveToolProvider(Injector injector) {
        return injector.getInstance(BasicWeaveLLMToolProvider.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createMavenFeatureDescriptor(Injector injector) {
        return injector.getInstance(MavenFeatureDescriptorComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createMavenDependency(Injector injector) {
        return injector.getInstance(MavenDependencyComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createMavenSampleDataComponent(Injector injector) {
        return injector.getInstance(MavenSampleDataComponentFactory.class);
    }

    /**
     * Default factories for sample data, dependency, build, project structure and metadata are
     * added to the same set as their Maven counterparts.
     */
    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createDefaultSampleDataComponent(Injector injector) {
        return injector.getInstance(DefaultSampleDataComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createDefaultDependency(Injector injector) {
        return injector.getInstance(DefaultDependencyComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createDefaultBuild(Injector injector) {
        return injector.getInstance(DefaultBuilderComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createDefaultProjectStructure(Injector injector) {
        return injector.getInstance(DefaultProjectStructureComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createDefaultMetadataProvider(Injector injector) {
        return injector.getInstance(DefaultMetadataProviderComponentFactory.class);
    }

    /**
     * BAT project factories: project structure, dependencies, feature descriptor and metadata
     * provider.
     */
    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createBATProjectStructure(Injector injector) {
        return injector.getInstance(BatProjectStructureComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createBATDependency(Injector injector) {
        return injector.getInstance(BatDependenciesComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createBatFeatureDescriptorComponent(Injector injector) {
        return injector.getInstance(BatFeatureDescriptorComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createBATMetadataProvider(Injector injector) {
        return injector.getInstance(BatMetadataProviderComponentFactory.class);
    }

    /**
     * SFDX project factories: dependencies, project structure and feature descriptor.
     */
    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createSFDXDependency(Injector injector) {
        return injector.getInstance(SFDXDependenciesComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createSFDXProjectStructure(Injector injector) {
        return injector.getInstance(SFDXProjectStructureComponentFactory.class);
    }

    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createSFDXFeatureDescriptor(Injector injector) {
        return injector.getInstance(SFDXFeatureDescriptorComponentFactory.class);
    }

    /**
     * Spell contributes only a feature descriptor factory here, alongside its project initializer
     * in configure().
     */
    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createSpellFeatureDescriptor(Injector injector) {
        return injector.getInstance(SpellFeatureDescriptorComponentFactory.class);
    }

    /**
     * Adds the mapping service factory to the same component factory set as the services
     * registered above.
     */
    @ProvidesIntoSet
    @Inject
    public ComponentFactory<?> createMappingService(Injector injector) {
        return injector.getInstance(DefaultMappingServiceFactory.class);
    }

    @Provides
    @Singleton
    @Named("dwbus")
    public IEventBus createDwEventBus() {
        return new EventBus("DataWeave");
    }
}
