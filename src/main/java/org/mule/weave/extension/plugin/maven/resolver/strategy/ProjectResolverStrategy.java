/*
 * Resolves the full dependency graph of a single project model through the context's own
 * repository system session. It converts the model's dependencies and dependency management to
 * Aether form, picks repositories, attaches a scope filter and runs one resolution. The result is
 * returned as is.
 */
package org.mule.weave.extension.plugin.maven.resolver.strategy;

import eu.maveniverse.maven.mima.context.Context;

import java.util.List;

import org.apache.maven.model.Model;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.impl.RemoteRepositoryManager;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.util.filter.ScopeDependencyFilter;
import org.mule.weave.extension.plugin.maven.resolver.utils.MavenModelConverter;

public class ProjectResolverStrategy implements ResolverStrategy {

    private final Model effectiveModel;
    private final Context context;
    private final String[] scopesToExclude;

    public ProjectResolverStrategy(Model effectiveModel, Context context, String[] scopesToExclude) {
        this.effectiveModel = effectiveModel;
        this.context = context;
        this.scopesToExclude = scopesToExclude;
    }

    @Override
    public DependencyResult resolve() throws DependencyResolutionException {
        final CollectRequest collectRequest = new CollectRequest();
        collectRequest.setDependencies(MavenModelConverter.asDependencies(effectiveModel.getDependencies(),
                this.context.repositorySystemSession().getArtifactTypeRegistry()));
        // Managed dependencies are set only when the model has a dependency management section.
        if (effectiveModel.getDependencyManagement() != null) {
            collectRequest.setManagedDependencies(MavenModelConverter.asDependencies(effectiveModel.getDependencyManagement().getDependencies(),
                    this.context.repositorySystemSession().getArtifactTypeRegistry()));
        }

        // With descriptor repositories ignored, only the context's list is used. Otherwise the
        // model's repositories are merged in as raw recessive entries under the context's dominant
        // list, so mirror, proxy and authentication settings apply to them.
        if (context.contextOverrides().isIgnoreArtifactDescriptorRepositories()) {
            collectRequest.setRepositories(context.remoteRepositories());
        } else {
            List<RemoteRepository> newRemoteRepositories = context.lookup().lookup(RemoteRepositoryManager.class)
                    .orElseThrow(() -> new IllegalStateException("RemoteRepositoryManager not available"))
                    .aggregateRepositories(context.repositorySystemSession(), context.remoteRepositories(),
                            MavenModelConverter.asRemoteRepositories(effectiveModel.getRepositories()), true);
            collectRequest.setRepositories(newRemoteRepositories);
        }

        final DependencyRequest dependencyRequest = new DependencyRequest();
        dependencyRequest.setCollectRequest(collectRequest);
        // Dependencies in the listed scopes are excluded, and an empty array excludes none.
        dependencyRequest.setFilter(new ScopeDependencyFilter(scopesToExclude));

        // Unlike the multi-module strategy, this uses the context's shared session, so there is no
        // workspace reader for sibling modules.
        return context.repositorySystem().resolveDependencies(context.repositorySystemSession(), dependencyRequest);
    }
}
