/*
 * Turns a project's metadata into a ProjectKind for the language server, either through a fallback
 * path or by matching a registered initializer. Both paths build a ProjectDescriptor and a Project
 * through builders from the Guice injector, using the home directory's absolute path as id and its
 * normalized URI as location. The resulting ProjectKindAdapter is cached per Project in a map
 * shared by both methods, so a repeated request for an equal project returns the cached kind.
 * createKind also reuses projects already in the WorkspaceManager and registers the ones it
 * creates; the default path does not register its project.
 */
package org.mule.weave.extension.plugin.project;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.mule.dx.platform.api.WorkspaceManager;
import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.project.ProjectBuilder;
import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;
import org.mule.weave.extension.api.project.ProjectInitializer;
import org.mule.weave.extension.api.project.ProjectMetadata;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.ProjectKindFactory;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

@Singleton
public class DefaultProjectKindFactory implements ProjectKindFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultProjectKindFactory.class);

  @Inject(optional = true)
  private Set<ProjectInitializer> projectInitializers;
  @Inject
  private WorkspaceManager workspaceManager;
  @Inject
  private ProjectExtensionsManager projectExtensionsManager;
  @Inject
  private WorkspaceServiceManager workspaceServiceManager;
  /**
   * Cache hits depend on Project's own equals and hashCode, and since computeIfAbsent keeps the
   * first adapter stored, any kind name passed on later calls for an equal project is ignored.
   */
  private ConcurrentHashMap<Project, ProjectKind> projectKindMap = new ConcurrentHashMap<>();
  @Inject
  private Injector injector;

  /**
   * Fallback when no specific kind applies: the descriptor name is the home folder's name, so a
   * home of /work/orders gives name orders, with fixed version and model version 1.0 and the kind
   * name default.
   */
  @Override
  public ProjectKind createDefaultProjectKind(ProjectKindContext context) {

    ProjectMetadata projectMetadata = context.projectMetadata();
    URI projectLocation = projectMetadata.home().toURI();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("createDefaultProjectKind(%s))", projectLocation));
    }

    ClientLogger clientLogger = context.loggerFactory().createLogger(DefaultProjectKindFactory.class);
    clientLogger.logInfo(String.format("Starting project with default initializer for: %s", projectLocation));

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Creating ProjectDescriptor with default initializer for: %s", projectLocation));
    }

    ProjectDescriptorBuilder projectDescriptorBuilder = injector.getInstance(ProjectDescriptorBuilder.class);
    projectDescriptorBuilder.name(context.projectMetadata().home().getName());
    projectDescriptorBuilder.source(projectLocation);
    projectDescriptorBuilder.version("1.0");
    projectDescriptorBuilder.modelVersion("1.0");

    ProjectDescriptor projectDescriptor = projectDescriptorBuilder.build();

    // create the project
    Project project = injector.getInstance(ProjectBuilder.class)
            .id(context.projectMetadata().home().getAbsolutePath())
            .location(projectLocation.normalize())
            .descriptor(projectDescriptor).build();

    // The adapter is built only when the cache has no entry for an equal project, and it takes a
    // WeaveServiceManager from the injector at that moment.
    return projectKindMap.computeIfAbsent(project, p -> {
      LOGGER.debug(String.format("Creating ProjectKindAdapter for: %s", projectLocation));
      return new ProjectKindAdapter(p, projectMetadata,
              projectExtensionsManager, context,
              workspaceServiceManager,
              injector.getInstance(WeaveServiceManager.class),
              "default");
    });

  }

  /**
   * Returns empty only when no workspace project has this exact location and no initializer
   * supports the metadata; the workspace lookup compares the URI exactly as toURI produced it,
   * without normalizing it.
   */
  @Override
  public Option<ProjectKind> createKind(ProjectKindContext context) {

    ProjectMetadata projectMetadata = context.projectMetadata();
    URI projectLocation = projectMetadata.home().toURI();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("createKind(%s))", projectLocation));
    }

    // check to see if project exists
    Optional<Project> maybeProject = workspaceManager.getProjects().stream()
      .filter(project -> project.getLocation().equals(projectLocation))
      .findAny();

    // An AtomicReference rather than a local String, because the lambda below can only capture
    // effectively final variables and the name is assigned in either branch.
    AtomicReference<String> projectKindName = new AtomicReference<>();

    Project project = null;
    if (maybeProject.isPresent()) {

      // Use existing project
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Project already exists for: %s", projectLocation));
      }
      project = maybeProject.get();
      // A project found in the workspace is given the kind name mule, though an adapter already
      // cached for it keeps the name it was created with.
      projectKindName.set("mule");
    }
    else {

      // Create new project descriptor via ProjectInitializers
      ProjectDescriptorBuilder projectDescriptorBuilder = injector.getInstance(ProjectDescriptorBuilder.class);

      // findFirst takes the first supporting initializer in the set's iteration order, so when
      // several support the same metadata, which one wins is not fixed by this code.
      Optional<ProjectInitializer> maybeInitializer = projectInitializers.stream()
              .filter(pi -> pi.supports(projectMetadata))
              .findFirst();

      if (maybeInitializer.isPresent()) {

        ProjectInitializer projectInitializer = maybeInitializer.get();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Creating ProjectDescriptor with initializer: %s for: %s", projectInitializer,
                  projectLocation));
        }
        // The initializer fills the injected builder and returns the descriptor, and its getKind
        // value becomes the kind name of the new adapter.
        ProjectDescriptor projectDescriptor = projectInitializer.initialize(projectMetadata, projectDescriptorBuilder);
        projectKindName.set(projectInitializer.getKind());

        // create the project
        project = injector.getInstance(ProjectBuilder.class)
                .id(context.projectMetadata().home().getAbsolutePath())
                .location(projectLocation.normalize())
                .descriptor(projectDescriptor).build();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Adding Project to WorkspaceManager for: %s", projectLocation));
        }

        // add project to workspace manager
        workspaceManager.addProject(project);
      }
    }

      // use the project if there is one
      if (project == null) {
        return Option.empty();
      }
      else {
        // this will return the kind based on the project
        ProjectKind projectKind =
                projectKindMap.computeIfAbsent(project,
                p -> {
                  LOGGER.debug(String.format("Creating ProjectKindAdapter for: %s", projectLocation));
                  return new ProjectKindAdapter(p, projectMetadata,
                  projectExtensionsManager, context,
                  workspaceServiceManager,
                  injector.getInstance(WeaveServiceManager.class),
                  projectKindName.get());
        });
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Using ProjectKind: %s for: %s", projectKind, projectLocation));
        }
        return Option.apply(projectKind);
      }

    }
  }
