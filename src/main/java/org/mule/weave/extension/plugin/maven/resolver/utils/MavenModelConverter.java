/*
 * Converts Maven POM model objects (repositories, dependencies, exclusions and a project model)
 * into Eclipse Aether resolver objects. The public list methods walk their input in order and hand
 * each item to a per-item converter. Dependency and model conversion look up an ArtifactType in
 * the caller's registry, keyed by dependency type or model packaging, and throw
 * IllegalArgumentException when no entry matches. Every method is static and stateless, so calls
 * can come in any order.
 */
package org.mule.weave.extension.plugin.maven.resolver.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Repository;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.ArtifactType;
import org.eclipse.aether.artifact.ArtifactTypeRegistry;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;

/**
 * Converts Maven model elements into their Aether counterparts.
 */
public class MavenModelConverter {

  /**
   * Private so the class cannot be instantiated; all members are static.
   */
  private MavenModelConverter() {
  }

  /**
   * Returns a new list in input order; a null entry becomes a null element, because
   * asRemoteRepository returns null for it.
   */
  public static List<RemoteRepository> asRemoteRepositories(List<Repository> repositories) {
    List<RemoteRepository> remoteRepositories = new ArrayList<>();
    for (Repository repository : repositories) {
      remoteRepositories.add(asRemoteRepository(repository));
    }
    return remoteRepositories;
  }

  /**
   * Release and snapshot policies are converted separately, so each falls back to its own defaults
   * when the POM omits it.
   */
  private static RemoteRepository asRemoteRepository(Repository mavenRepository) {
    if (mavenRepository != null) {
      RemoteRepository.Builder builder =
          new RemoteRepository.Builder(mavenRepository.getId(), mavenRepository.getLayout(), mavenRepository.getUrl());
      builder.setReleasePolicy(asRepositoryPolicy(mavenRepository.getReleases()));
      builder.setSnapshotPolicy(asRepositoryPolicy(mavenRepository.getSnapshots()));
      return builder.build();
    }
    return null;
  }

  /**
   * A null policy yields enabled, daily updates and warn checksums; a non-null policy always sets
   * enabled, but update and checksum values replace the defaults only when present. Example:
   * enabled=false with no update or checksum policy gives (false, daily, warn).
   */
  private static RepositoryPolicy asRepositoryPolicy(org.apache.maven.model.RepositoryPolicy policy) {
    boolean enabled = true;
    String checksums = RepositoryPolicy.CHECKSUM_POLICY_WARN;
    String updates = RepositoryPolicy.UPDATE_POLICY_DAILY;

    if (policy != null) {
      enabled = policy.isEnabled();
      if (policy.getUpdatePolicy() != null) {
        updates = policy.getUpdatePolicy();
      }
      if (policy.getChecksumPolicy() != null) {
        checksums = policy.getChecksumPolicy();
      }
    }

    // The Aether constructor order is enabled, update policy, checksum policy, which differs from
    // the order of the local declarations above.
    return new RepositoryPolicy(enabled, updates, checksums);
  }


  /**
   * One unknown dependency type aborts the whole conversion with IllegalArgumentException, so no
   * partial list is returned.
   */
  public static List<org.eclipse.aether.graph.Dependency> asDependencies(List<Dependency> dependencies,
                                                                         ArtifactTypeRegistry registry) {
    List<org.eclipse.aether.graph.Dependency> list = new ArrayList<>(dependencies.size());
    for (Dependency d : dependencies) {
      list.add(asDependency(d, registry));
    }
    return list;
  }

  /**
   * Used for the project's own artifact: scope is fixed to "runtime", it is not optional, and it
   * has no exclusions.
   */
  public static org.eclipse.aether.graph.Dependency asDependency(Model model,
                                                                ArtifactTypeRegistry registry) {
    return new org.eclipse.aether.graph.Dependency(asArtifact(model, registry), "runtime",
                                                   Boolean.FALSE, Collections.emptyList());
  }

  private static org.eclipse.aether.graph.Dependency asDependency(Dependency dependency,
                                                                  ArtifactTypeRegistry registry) {

    return new org.eclipse.aether.graph.Dependency(asArtifact(dependency, registry), dependency.getScope(),
                                                   dependency.isOptional(), asExclusions(dependency.getExclusions()));
  }


  private static Artifact asArtifact(Dependency dependency, ArtifactTypeRegistry registry) {
    // The registry maps the declared type (for example "jar") to an ArtifactType, and the artifact
    // extension comes from that entry rather than from the type string.
    ArtifactType artifactType = registry.get(dependency.getType());
    if (artifactType == null) {
      throw new IllegalArgumentException("Unable to resolve ArtifactType from dependency: " + dependency);
    }

    // Only "system" scope attaches a localPath property and a File for the systemPath. Example:
    // scope system with systemPath /lib/a.jar gives properties {localPath=/lib/a.jar} and file
    // /lib/a.jar; any other scope gives no properties and a null file.
    return new DefaultArtifact(dependency.getGroupId(), dependency.getArtifactId(), dependency.getClassifier(),
                               artifactType.getExtension(), dependency.getVersion(),
                               "system".equals(dependency.getScope())
                                   ? Collections.singletonMap("localPath", dependency.getSystemPath())
                                   : Collections.emptyMap(),
                               "system".equals(dependency.getScope()) ? new File(dependency.getSystemPath()) : null);
  }

  private static Artifact asArtifact(Model model, ArtifactTypeRegistry registry) {
    // Packaging is the registry key here; the extension passed to DefaultArtifact below is the
    // packaging string itself, so the lookup only rejects unknown packagings, and the artifact
    // file is the model's POM file.
    ArtifactType artifactType = registry.get(model.getPackaging());
    if (artifactType == null) {
      throw new IllegalArgumentException("Unable to resolve ArtifactType from model: " + model);
    }

    return new DefaultArtifact(model.getGroupId(), model.getArtifactId(), null, model.getPackaging(),
                               model.getVersion(), Collections.emptyMap(), model.getPomFile());
  }

  public static Exclusion asExclusion(org.apache.maven.model.Exclusion coordinates) {
    String group = coordinates.getGroupId();
    String artifact = coordinates.getArtifactId();
    // A null or empty group or artifact becomes the wildcard "*", and classifier and extension are
    // always "*". Example: group "org.x" with no artifactId gives the exclusion org.x:*:*:*.
    group = ((group == null) || (group.length() <= 0)) ? "*" : group;
    artifact = ((artifact == null) || (artifact.length() <= 0)) ? "*" : artifact;
    return new Exclusion(group, artifact, "*", "*");
  }

  public static List<Exclusion> asExclusions(Collection<org.apache.maven.model.Exclusion> exclusions) {
    // Pre-sized to the input size; output order follows the collection's iteration order.
    List<Exclusion> list = new ArrayList<>(exclusions.size());
    for (org.apache.maven.model.Exclusion coords : exclusions) {
      list.add(asExclusion(coords));
    }
    return list;
  }
}
