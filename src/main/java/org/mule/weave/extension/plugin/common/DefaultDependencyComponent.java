/*
 * Resolves a fixed list of Maven artifacts, together with their transitive dependencies, for one
 * project and announces the result on the project's event bus. injectContext supplies the logger,
 * event bus, metadata and job manager, so it has to run before initialize, initialized, reload or
 * dwVersion. initialize subscribes to settings changes, initialized triggers the first reload, and
 * reload schedules resolution as a background job. A successful non-empty resolution fires a
 * removal event for any previous artifacts, then a resolved event for the new ones; dependencies()
 * returns the last stored list.
 */
package org.mule.weave.extension.plugin.common;

import eu.maveniverse.maven.mima.context.Context;
import eu.maveniverse.maven.mima.context.ContextOverrides;
import eu.maveniverse.maven.mima.context.Runtimes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator;
import org.mule.weave.extension.api.component.dependency.DependencyArtifact;
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.jobs.JobManagerService;
import org.mule.weave.lsp.project.MavenArtifactIdResolver;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.Settings;
import org.mule.weave.lsp.project.events.DependencyArtifactRemovedEvent;
import org.mule.weave.lsp.project.events.DependencyArtifactResolvedEvent;
import org.mule.weave.lsp.project.events.OnSettingsChanged;
import org.mule.weave.lsp.project.events.SettingsChangedEvent;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.utils.InternalEventBus;
import org.mule.weave.lsp.utils.JavaLoggerForwarder;

public class DefaultDependencyComponent implements WeaveDependencyComponent, ProjectKindContextAware {

  private ClientLogger logger;
  private InternalEventBus eventBus;
  /**
   * Resolvers that each turn project metadata into an artifact coordinate string; fixed at
   * construction.
   */
  private final List<MavenArtifactIdResolver> dependencies;
  /**
   * Last resolved artifacts; it starts as an empty list so dependencies() works before any
   * resolution finishes.
   */
  private List<DependencyArtifact> dependencyArtifacts;
  /**
   * Root of the last resolved dependency graph.
   */
  private DependencyNode rootNode;
  private ProjectMetadata projectMetadata;
  private JobManagerService jobManagerService;

  public DefaultDependencyComponent(MavenArtifactIdResolver[] dependencies) {
    // Stream.toList yields an unmodifiable list taken from the array's contents at construction.
    this.dependencies = Arrays.stream(dependencies).toList();
    this.dependencyArtifacts = List.of();
  }

  @Override
  public String dwVersion() {
    // Reads the configured language level from projectMetadata, which injectContext sets.
    return projectMetadata.settings().languageLevelVersion().value();
  }

  @Override
  public void reload() {
    // Resolution runs inside a scheduled job rather than on the caller's thread; the job's result
    // is the null that resolveDependencies returns.
    jobManagerService.schedule(cancelable -> {
      return resolveDependencies();
    }, "Resolving Maven dependencies [" + projectMetadata.home().getName() + "]", "Resolving Maven dependencies from Maven pom file.");
  }

  /**
   * Returns null in every case; the outcome reaches others only through events and the
   * dependencyArtifacts field.
   */
  private List<DependencyArtifact> resolveDependencies() {
    logger.logDebug("Loading artifacts for project: " + projectMetadata.home());
    new JavaLoggerForwarder(this.logger);
    return JavaLoggerForwarder.interceptLog(this.logger, () -> {
      // Coordinates are computed on each run from the current project metadata, and a
      // language-version change triggers a reload through the settings listener.
      List<String> artifactIDs = this.dependencies.stream().map(d -> d.artifactName(projectMetadata)).toList();
      ArrayList<RemoteRepository> repositories = new ArrayList<>();
      repositories.add(new RemoteRepository.Builder("mule-releases", "default",
              "https://repository-master.mulesoft.org/nexus/content/repositories/releases").build());
      repositories.add(new RemoteRepository.Builder("mule-snapshots", "default",
              "https://repository-master.mulesoft.org/nexus/content/repositories/snapshots").build());
      repositories.add(new RemoteRepository.Builder("central", "default",
              "https://repo1.maven.org/maven2").build());
      // PREPEND puts these three repositories ahead of any the runtime context already has.
      ContextOverrides contextOverrides = ContextOverrides.create()
              .addRepositoriesOp(ContextOverrides.AddRepositoriesOp.PREPEND)
              .repositories(repositories).build();
      Context runtime = Runtimes.INSTANCE.getRuntime().create(contextOverrides);
      CollectRequest collectRequest = new CollectRequest();
      // Each coordinate becomes a compile-scope dependency, and its transitive dependencies are
      // collected with it.
      collectRequest.setDependencies(artifactIDs.stream().map(artifactID ->
              new Dependency(new DefaultArtifact(artifactID), "compile")).collect(Collectors.toList()));
      // The collect request uses the same three repositories as the overrides.
      collectRequest.setRepositories(contextOverrides.getRepositories());
      DependencyRequest dependencyRequest = new DependencyRequest();
      dependencyRequest.setCollectRequest(collectRequest);
      try {
        // Resolution contacts the remote repositories and can throw; such an exception goes to the
        // catch below before the stored artifacts change.
        this.rootNode = runtime.repositorySystem().resolveDependencies(runtime.repositorySystemSession(), dependencyRequest).getRoot();
        // A pre-order walk flattens the graph into a list, with each parent before its children.
        PreorderNodeListGenerator nlg = new PreorderNodeListGenerator();
        this.rootNode.accept(nlg);
        List<DependencyNode> dependencies = nlg.getNodes();
        if (!dependencies.isEmpty()) {
          // Listeners drop the previous artifacts first, then receive the new ones.
          if (this.dependencyArtifacts != null && !this.dependencyArtifacts.isEmpty()) {
            eventBus.fire(new DependencyArtifactRemovedEvent(this.dependencyArtifacts.toArray(new DependencyArtifact[0])));
          }

          logger.logDebug(String.format("Maven Dependencies were loaded for project '%s'", projectMetadata.home().getAbsolutePath()));
          // Each graph node becomes a DependencyArtifact carrying its coordinates and its local
          // file.
          this.dependencyArtifacts = dependencies.stream().map(d -> new DependencyArtifact(d.getArtifact().getGroupId(), d.getArtifact().getArtifactId(), d.getArtifact().getExtension(), d.getArtifact().getClassifier(), d.getArtifact().getVersion(), d.getArtifact().getFile())).toList();
          eventBus.fire(new DependencyArtifactResolvedEvent(this.dependencyArtifacts.toArray(new DependencyArtifact[0])));
        } else {
          // When nothing was resolved, the resolved event carries the list stored so far, and the
          // field is cleared afterwards.
          logger.logDebug("No dependency was detected.");
          eventBus.fire(new DependencyArtifactResolvedEvent(this.dependencyArtifacts.toArray(new DependencyArtifact[0])));
          dependencyArtifacts = new ArrayList<>();
        }
      } catch (Exception e) {
        // Failures are only logged: no event fires, and dependencies() keeps returning the earlier
        // list.
        logger.logError(String.format("Error while trying to resolve dependency for project %s", projectMetadata.home()), e);
      }
      return null;
    });
  }


  @Override
  public DependencyArtifact[] dependencies() {
    // Returns a new array on every call; before the first successful resolution it is empty.
    return this.dependencyArtifacts.toArray(new DependencyArtifact[0]);
  }

  @Override
  public void initialize() {
    // The listener reloads this component only when the changed setting names include the language
    // version property.
    this.eventBus.register(SettingsChangedEvent.SETTINGS_CHANGED(), new OnSettingsChanged() {
      @Override
      public void onSettingsChanged(String[] modifiedSettingsName) {
        if (Arrays.stream(modifiedSettingsName).anyMatch((p) -> p.equals(Settings.WLANG_VERSION_PROP_NAME()))) {
          DefaultDependencyComponent.this.reload();
        }

      }
    });
  }

  @Override
  public void initialized() {
    // Starts the first resolution.
    this.reload();
  }

  @Override
  public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
    // reload and resolveDependencies read every field set here, so this call must come before
    // them.
    this.logger = context.loggerFactory().createLogger(DefaultDependencyComponent.class);
    this.eventBus = projectKind.eventBus();
    this.projectMetadata = context.projectMetadata();
    this.jobManagerService = context.jobManagerService();
  }
}
