/*
 * Resolves a Maven project's dependencies into DependencyArtifact values and announces them on the
 * project event bus. injectContext must run first, because it supplies the metadata, logger, job
 * manager and event bus that the other methods use. initialize then builds a BuildModel from the
 * effective POM and registers a listener for changed files, and initialized starts the first
 * reload. Each reload schedules a background job that loads the dependency model and fires a
 * removal event for the previous artifacts. The job then flattens the dependency tree, takes the
 * language version from a wlang dependency and fires a resolved event with the new artifact list.
 */
package org.mule.weave.extension.plugin.maven.dependencies;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.lsp4j.FileChangeType;
import org.mule.dx.platform.api.dependency.DependencyModel;
import org.mule.dx.platform.api.maven.MavenDependencyModel;
import org.mule.dx.platform.api.maven.MavenDependencyModelManager;
import org.mule.weave.extension.api.component.dependency.DependencyArtifact;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.plugin.maven.resolver.MavenModelLoader;
import org.mule.weave.extension.plugin.maven.resolver.MavenResolverException;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModel;
import org.mule.weave.extension.plugin.maven.resolver.strategy.BuildModelFactory;
import org.mule.weave.extension.plugin.maven.utils.FilterUtils;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.jobs.JobManagerService;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.events.DependencyArtifactRemovedEvent;
import org.mule.weave.lsp.project.events.DependencyArtifactResolvedEvent;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.services.events.FileChangedEvent;
import org.mule.weave.lsp.services.events.OnFileChanged;
import org.mule.weave.lsp.utils.InternalEventBus;
import org.mule.weave.lsp.utils.JavaLoggerForwarder;
import org.mule.weave.lsp.utils.URLUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class MavenDependencyComponent implements WeaveDependencyComponent, ProjectKindContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(MavenDependencyComponent.class);

    private String projectName;
    private ProjectMetadata projectMetadata;
    private File pomFile;
    private InternalEventBus eventBus;

    private ClientLogger loggerService;
    private JobManagerService jobManagerService;

    private MavenDependencyModelManager mavenDependencyModelManager;
    private MavenModelLoader mavenModelLoader;

    /**
     * Artifacts from the last successful resolution; replaced as a whole on each reload and read
     * by dependencies().
     */
    private List<DependencyArtifact> dependencyArtifacts = new ArrayList<>();
    /**
     * Starts as the wlang version from project settings and is overwritten when a resolved
     * dependency has artifactId wlang.
     */
    private String languageVersion;

    /**
     * Root build model plus any models it loaded; the file listener uses it to decide whether a
     * changed file belongs to this project.
     */
    private BuildModel buildModel;

    /**
     * Only stores its arguments; the event bus, logger, job manager and metadata arrive later
     * through injectContext, which must run before initialize.
     */
    public MavenDependencyComponent(String projectName, File pomFile, MavenDependencyModelManager manager, MavenModelLoader mavenModelLoader) {
        this.projectName = projectName;
        this.pomFile = pomFile;
        this.mavenDependencyModelManager = manager;
        this.mavenModelLoader = mavenModelLoader;
    }

    @Override
    public String dwVersion() {
        return languageVersion;
    }

    @Override
    public void initialize() {
        LOGGER.debug("Initializing [{}]", this.projectName);
        // The loader function lets the factory load further POM files by path through the same
        // effective-model loader used for the root.
        this.buildModel = BuildModelFactory.createBuildModel(mavenModelLoader.effectiveModel(pomFile), (f) -> mavenModelLoader.effectiveModel(f));
        eventBus.register(FileChangedEvent.FILE_CHANGED_EVENT(), new OnFileChanged() {
            @Override
            public void onFileChanged(String uri, FileChangeType changeType) {
                // Only content changes count; created and deleted files are ignored.
                if (changeType.equals(FileChangeType.Changed)) {
                    Option<File> maybeFile = URLUtils.toFile(uri);
                    // Option.exists is false for an empty Option, so URIs that do not map to a
                    // file are skipped, and only files the current build model was loaded from
                    // lead to a reload.
                    if (maybeFile.exists(f -> buildModel.isLoadedFrom(f))) {
                        // When the root POM itself changed, a fresh build model is computed, but
                        // it replaces the old one only if the number of models differs; otherwise
                        // the existing model object is kept.
                        if (maybeFile.exists(f -> buildModel.getModel().getPomFile().equals(f))) {
                            BuildModel newBuildModel = BuildModelFactory.createBuildModel(mavenModelLoader.effectiveModel(pomFile), (f) -> mavenModelLoader.effectiveModel(f));
                            if (buildModel.getAllModels().size() != newBuildModel.getAllModels().size()) {
                                //Rebuild all model when multimodule project change
                                buildModel = newBuildModel;
                            }
                        }
                        // Runs for any watched file, whether the root POM or another loaded model.
                        reload();
                    }
                }
            }
        });
    }

    @Override
    public void initialized() {
        // Starts the first resolution; it runs as a scheduled job, so the debug line below can be
        // logged before dependencies are resolved.
        reload();
        LOGGER.debug("Initialized [{}].", this.projectName);
    }

    @Override
    public void reload() {
        // Resolution runs through the job manager rather than on the caller's thread; the lambda
        // returns null because the scheduled callback must return a value.
        jobManagerService.schedule((cancelable) -> { reloadArtifacts(); return null; },
                "Resolving Maven dependencies [" + projectName + "]",
                "Resolving Maven dependencies from Maven pom file.");
    }

    private void reloadArtifacts() {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Loading artifacts from: {}", pomFile.getPath());
            }
            // The loading runs inside interceptLog so that log output produced during it is routed
            // through the client logger.
            JavaLoggerForwarder forwarder = new JavaLoggerForwarder(loggerService);
            forwarder.interceptLog(loggerService, () -> {
                MavenDependencyModel mavenDependencyModel;
                try {

                    // get() blocks this job thread until the model manager finishes loading; the
                    // result is cast to MavenDependencyModel.
                    mavenDependencyModel = (MavenDependencyModel) this.mavenDependencyModelManager.loadModel().get();
                } catch (ExecutionException e) {
                    // Wraps the cause with the POM path; the outer catch reports it to the client.
                    throw new MavenResolverException(String.format("Exception while loading dependencies from: %s", pomFile.getAbsoluteFile()), e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before converting to an exception, so callers
                    // higher up can still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new MavenResolverException(String.format("Thread interrupted while loading dependencies from: %s", pomFile.getAbsoluteFile()), e);
                }
                // Listeners are told the old artifacts are gone before the new ones are announced;
                // nothing is fired when the previous list is empty.
                if (dependencyArtifacts != null && dependencyArtifacts.size() > 0) {
                    eventBus.fire(new DependencyArtifactRemovedEvent(dependencyArtifacts.toArray(new DependencyArtifact[0])));
                }

                Collection<DependencyModel> dependencies = mavenDependencyModel.getDependencies();
                if (!dependencies.isEmpty()) {
                    // Flattening brings transitive dependencies into one list, so a wlang
                    // dependency is found even when it is only reached indirectly.
                    List<DependencyModel> flattenedDependencies = flatten(dependencies);
                    // Takes the first wlang entry in flattened order (each node before its
                    // children), falling back to the settings value; for example a direct
                    // dependency X whose child is wlang 2.5 gives 2.5.
                    this.languageVersion = flattenedDependencies.stream().map(d -> (MavenDependencyModel) d).filter(d -> d.getArtifactId().equals("wlang")).map(d -> d.getVersion()).findFirst().orElse(projectMetadata.settings().wlangVersion().value());
                    // Entries of type pom are excluded; an absent classifier becomes null and the
                    // location string becomes the artifact file.
                    this.dependencyArtifacts = flattenedDependencies.stream().map(d -> ((MavenDependencyModel) d)).
                            filter(d -> !d.getType().equals("pom")).
                            map(d -> {

                                return new DependencyArtifact(
                                        d.getGroupId(),
                                        d.getArtifactId(),
                                        d.getType(),
                                        d.getClassifier().orElse(null),
                                        d.getVersion(),
                                        new File(d.getLocation()));
                            }).collect(Collectors.toList());

                    loggerService.logInfo(String.format("Maven Dependencies were loaded for project '%s'", this.projectMetadata.home().getAbsolutePath()));
                    eventBus.fire(new DependencyArtifactResolvedEvent(this.dependencyArtifacts.toArray(new DependencyArtifact[0])));
                } else {
                    // With no dependencies the list is emptied and a resolved event still fires
                    // with an empty array; languageVersion keeps its previous value in this
                    // branch.
                    this.dependencyArtifacts = new ArrayList<>();
                    loggerService.logDebug("No dependency was detected.");
                    eventBus.fire(new DependencyArtifactResolvedEvent(this.dependencyArtifacts.toArray(new DependencyArtifact[0])));
                }
                return null;
            });
        } catch (Exception e) {
            // Failures are reported to the client and not rethrown, so the job never fails.
            // dependencyArtifacts is only replaced on success.
            loggerService.logError(String.format("Exception while resolving dependencies from: %s", pomFile.getAbsoluteFile()), e);
        }
    }

    /**
     * Walks each tree depth-first and drops repeated ids through FilterUtils.distinctByKey on
     * getId; for example roots A→C and B→C yield A, C, B.
     */
    private List<DependencyModel> flatten(Collection<DependencyModel> dependencies) {
        return dependencies.stream().flatMap(d -> flatten(d)).filter(FilterUtils.distinctByKey(dm -> dm.getId())).collect(Collectors.toList());
    }

    /**
     * Pre-order: the node itself, then each child's subtree in turn, recursing through
     * getDependencies.
     */
    private Stream<DependencyModel> flatten(DependencyModel dependencyModel) {
        return Stream.concat(Stream.of(dependencyModel), dependencyModel.getDependencies().stream().flatMap(d -> flatten(d)));
    }

    @Override
    public DependencyArtifact[] dependencies() {
        // Returns a new array built from the current list, so callers cannot alter the stored list
        // through it.
        return dependencyArtifacts.toArray(new DependencyArtifact[0]);
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        this.projectMetadata = context.projectMetadata();
        this.loggerService = context.loggerFactory().createLogger(MavenDependencyComponent.class);
        this.jobManagerService = context.jobManagerService();
        this.eventBus = projectKind.eventBus();
        this.languageVersion = projectMetadata.settings().wlangVersion().value();
    }
}
