/*
 * Resolves dependencies for an aggregator project. It builds the module tree, resolves each module
 * on its own through a session whose workspace reader serves module files, and merges the results.
 * The merged graph has a synthetic root for the aggregator whose children are the resolved nodes
 * in preorder, with the project's own modules removed and duplicates filtered. The first result's
 * request is reused for the merged result.
 */
package org.mule.weave.extension.plugin.maven.resolver.strategy;

import eu.maveniverse.maven.mima.context.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.model.Model;
import org.eclipse.aether.DefaultRepositoryCache;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.DefaultDependencyNode;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.impl.RemoteRepositoryManager;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.WorkspaceReader;
import org.eclipse.aether.repository.WorkspaceRepository;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.util.artifact.ArtifactIdUtils;
import org.eclipse.aether.util.filter.ScopeDependencyFilter;
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator;
import org.mule.weave.extension.plugin.maven.resolver.utils.MavenModelConverter;
import org.mule.weave.extension.plugin.maven.utils.FilterUtils;

public class MultiModuleProjectResolverStrategy implements ResolverStrategy {

    private final Model rootProjectModel;
    private final Context context;
    private final String[] scopesToExclude;
    private final BuildModelFactory.ModelLoader modelLoader;

    public MultiModuleProjectResolverStrategy(Model rootProjectModel, Context context,
                                              String[] scopesToExclude, BuildModelFactory.ModelLoader modelLoader) {
        this.rootProjectModel = rootProjectModel;
        this.context = context;
        this.scopesToExclude = scopesToExclude;
        this.modelLoader = modelLoader;
    }

    @Override
    public DependencyResult resolve() throws DependencyResolutionException {

        // The tree loads every module's effective model through the loader before any resolution
        // starts.
        final BuildModel buildModel = BuildModelFactory.createBuildModel(this.rootProjectModel, this.modelLoader);

        // This is a copy of the context session with a workspace reader, so dependencies between
        // modules resolve to module files instead of repositories; its own cache makes each run read
        // the module poms again, so edits to them are seen.
        final DefaultRepositorySystemSession repositorySystemSession = new DefaultRepositorySystemSession(this.context.repositorySystemSession())
                .setWorkspaceReader(new MultiModuleWorkspaceReader(buildModel)).setCache(new DefaultRepositoryCache());
        List<DependencyResult> dependencyResults = new ArrayList<>();
        // Modules are resolved one by one in preorder, all sharing the one session and its fresh
        // cache.
        for (BuildModel module : buildModel.getAllModels()) {
            dependencyResults.add(resolve(repositorySystemSession, module.getModel(), scopesToExclude));
        }

        // getAllModels always starts with the root, so the list is never empty here and the first
        // result is the root's.
        DependencyResult flattenedResult = new DependencyResult(dependencyResults.stream().findFirst().orElseThrow(() ->
                new IllegalStateException("There is no dependency result, this is probable a bug")).getRequest());

        // A new node for the aggregator itself, built from its own model, which stands in for each
        // module's root in the merged graph.
        DefaultDependencyNode rootNode = new DefaultDependencyNode(MavenModelConverter.asDependency(buildModel.getModel(),
                context.repositorySystemSession().getArtifactTypeRegistry()));
        // Only the direct children of each module's result are attached at first, so the preorder
        // walk below can collect their whole subtrees.
        rootNode.setChildren(dependencyResults
                .stream()
                .flatMap(d -> {
                    return d.getRoot().getChildren().stream();
                }).collect(Collectors.toList()));

        PreorderNodeListGenerator nlg = new PreorderNodeListGenerator();
        // The node list starts with rootNode itself and continues with every descendant, repeats
        // included, in depth-first order.
        rootNode.accept(nlg);

        // Coordinates are groupId:artifactId:version with no extension or classifier, so any node
        // with a module's coordinates is removed whatever its type.
        List<String> reactorArtifactIds = buildModel.getAllModels().stream()
                .map(m -> m.getModel())
                .map(m -> m.getGroupId() + ":" + m.getArtifactId() + ":" + m.getVersion())
                .collect(Collectors.toList());
        // The reactor filter drops rootNode itself and every module node, for example the core
        // node pulled in by a sibling api module. The remaining nodes are filtered by a key from
        // ArtifactIdUtils.toId, which includes extension and classifier. The kept nodes keep their
        // own children.
        rootNode.setChildren(nlg.getNodes().stream().filter(d -> !reactorArtifactIds.contains(d.getArtifact().getGroupId()
                + ":" + d.getArtifact().getArtifactId() + ":" + d.getArtifact().getVersion())).filter(FilterUtils.distinctByKey(dependencyNode -> {
            return ArtifactIdUtils.toId(dependencyNode.getArtifact());
        })).collect(Collectors.toList()));

        flattenedResult.setRoot(rootNode);

        return flattenedResult;
    }

    /**
     * Resolves a single model. The session is passed in, while the artifact type registry and the
     * repositories come from the context.
     */
    public DependencyResult resolve(final RepositorySystemSession repositorySystemSession, final Model model, final String... scopesToExclude) throws DependencyResolutionException {
        final CollectRequest collectRequest = new CollectRequest();
        collectRequest.setDependencies(MavenModelConverter.asDependencies(model.getDependencies(),
                this.context.repositorySystemSession().getArtifactTypeRegistry()));
        // Managed versions are set only when the model declares dependency management.
        if (model.getDependencyManagement() != null) {
            collectRequest.setManagedDependencies(MavenModelConverter.asDependencies(model.getDependencyManagement().getDependencies(),
                    this.context.repositorySystemSession().getArtifactTypeRegistry()));
        }

        // When descriptor repositories are ignored, only the context's repositories are used.
        // Otherwise the model's repositories are merged in as raw recessive entries under the
        // context's dominant list, so the session's mirror, proxy and authentication settings are
        // applied to them.
        if (context.contextOverrides().isIgnoreArtifactDescriptorRepositories()) {
            collectRequest.setRepositories(context.remoteRepositories());
        } else {
            List<RemoteRepository> newRemoteRepositories = context.lookup().lookup(RemoteRepositoryManager.class)
                    .orElseThrow(() -> new IllegalStateException("RemoteRepositoryManager not available"))
                    .aggregateRepositories(context.repositorySystemSession(), context.remoteRepositories(),
                            MavenModelConverter.asRemoteRepositories(model.getRepositories()), true);
            collectRequest.setRepositories(newRemoteRepositories);
        }

        final DependencyRequest dependencyRequest = new DependencyRequest();
        dependencyRequest.setCollectRequest(collectRequest);
        // An empty scopesToExclude excludes no scope.
        dependencyRequest.setFilter(new ScopeDependencyFilter(scopesToExclude));
        // Uses the given session, not the context's own, so the workspace reader and cache set up
        // in resolve() take effect.
        return context.repositorySystem().resolveDependencies(repositorySystemSession, dependencyRequest);
    }

    /**
     * Answers workspace lookups from the module tree, so an artifact matching a module's
     * coordinates resolves to its pom file or build output directory instead of a repository.
     */
    private class MultiModuleWorkspaceReader implements WorkspaceReader {

        private BuildModel buildModel;

        /**
         * One instance per reader, returned on every call.
         */
        private WorkspaceRepository repository = new WorkspaceRepository();

        public MultiModuleWorkspaceReader(BuildModel buildModel) {
            this.buildModel = buildModel;
        }

        @Override
        public WorkspaceRepository getRepository() {
            return this.repository;
        }

        @Override
        public File findArtifact(Artifact artifact) {
            return this.buildModel.findArtifact(artifact);
        }

        @Override
        public List<String> findVersions(Artifact artifact) {
            return this.buildModel.findVersions(artifact);
        }
    }
}
