/*
 * Hands out, per project, the code action, validator, annotation processor and indexer extensions
 * registered through Guice, keeping only those whose accept method approves the project. Each set
 * starts empty and is injected optionally, so when nothing is bound the field keeps its empty set
 * and the matching method returns an empty list rather than failing.
 */
package org.mule.weave.extension.plugin.project;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.extension.WeaveProjectExtension;
import org.mule.weave.extension.api.extension.action.WeaveCodeActionProviderExtension;
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorExtension;
import org.mule.weave.extension.api.extension.indexer.IndexerExtension;
import org.mule.weave.extension.api.extension.validation.WeaveValidatorProviderExtension;

@Singleton
public class ProjectExtensionsManager {
  /**
   * Binded types
   */
  @Inject(optional = true)
  private Set<WeaveCodeActionProviderExtension> actions = new HashSet<>();
  @Inject(optional = true)
  private Set<WeaveValidatorProviderExtension> validators = new HashSet<>();
  @Inject(optional = true)
  private Set<WeaveAnnotationProcessorExtension> annotations = new HashSet<>();
  @Inject(optional = true)
  private Set<IndexerExtension<?, ?>> indexerExtensions = new HashSet<>();

  public List<IndexerExtension<?, ?>> indexersFor(Project project) {
    return this.getWeaveExtensions(indexerExtensions, project);
  }

  public List<WeaveCodeActionProviderExtension> actionsFor(Project project) {
    return this.getWeaveExtensions(actions, project);
  }

  public List<WeaveValidatorProviderExtension> validatorsFor(Project project) {
    return this.getWeaveExtensions(validators, project);
  }

  public List<WeaveAnnotationProcessorExtension> annotationsFor(Project project) {
    return this.getWeaveExtensions(annotations, project);
  }

  // utilities
  private <W extends WeaveProjectExtension> List<W> getWeaveExtensions(Set<W> weaveExtensions, Project project) {
    // Filters on each call rather than caching, so accept is asked again every time; the returned
    // list is unmodifiable and follows the set's iteration order, which a Set does not guarantee.
    return weaveExtensions
      .stream()
      .filter(extension -> extension.accept(project))
      .collect(Collectors.toUnmodifiableList());
  }
}
