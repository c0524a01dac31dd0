package org.mule.weave.extension.plugin.maven.components;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.maven.model.Model;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.graph.DependencyNode;
import org.mule.dx.platform.api.component.ComponentFactory;
import org.mule.dx.platform.api.dependency.DependencyModel;
import org.mule.dx.platform.api.maven.MavenDependencyModel;
import org.mule.dx.platform.api.maven.MavenDependencyModelManager;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.component.features.Feature;
import org.mule.weave.extension.api.component.features.FeatureKind;
import org.mule.weave.extension.api.component.features.FeatureUtils;
import org.mule.weave.extension.plugin.maven.resolver.MavenManager;
import org.mule.weave.extension.plugin.maven.utils.PomUtils;

/**
 * Supplies the dependency model manager that MavenDependencyComponentFactory needs, for the same
 * projects.
 */
@Singleton
public class MultiModuleMavenDependencyModelManagerFactory implements ComponentFactory<MavenDependencyModelManager> {

    private final MavenManager mavenManager;

    @Inject
    public MultiModuleMavenDependencyModelManagerFactory(MavenManager mavenManager) {
        this.mavenManager = mavenManager;
    }

    @Override
    public Class<? super MavenDependencyModelManager> associatedType() {
        return MavenDependencyModelManager.class;
    }

    public boolean applies(Project project) {
        return FeatureUtils.supports(new Feature("MAVEN", FeatureKind.DEPENDENCY_MANAGER), project);
    }

    @Override
    public MavenDependencyModelManager create(Project project) {
        return new MultiModuleMavenDependencyModelManager(mavenManager, PomUtils.getPom(project));
    }

    /**
     * Each loadModel reads the pom's effective model again and resolves it in the background, with
     * every scope kept. A pom with packaging "pom" is resolved with all its modules. The root of the
     * result is the pom's own project; its children are the resolved dependencies.
     */
    static class MultiModuleMavenDependencyModelManager implements MavenDependencyModelManager {

        private final MavenManager mavenManager;
        private final File pom;

        MultiModuleMavenDependencyModelManager(MavenManager mavenManager, File pom) {
            this.mavenManager = mavenManager;
            this.pom = pom;
        }

        @Override
        public CompletableFuture<DependencyModel> loadModel() {
            return CompletableFuture.supplyAsync(() -> {
                // The loader waits for the manager's initialization, so it is asked before the resolver.
                final Model model = mavenManager.getMavenModelLoader().effectiveModel(pom);
                final DependencyNode root = mavenManager.getDependencyResolver().getDependencyNodeWithTransitive(model);
                return new MavenDependencyModel(model.getGroupId(), model.getArtifactId(), model.getVersion(), model.getPackaging(),
                        Optional.empty(), pom.toURI(), toModels(root.getChildren()));
            });
        }

        private static List<DependencyModel> toModels(List<DependencyNode> nodes) {
            return nodes.stream().map(node -> {
                final Artifact artifact = node.getArtifact();
                return (DependencyModel) new MavenDependencyModel(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(),
                        artifact.getExtension(), Optional.of(artifact.getClassifier()).filter(c -> !c.isEmpty()),
                        artifact.getFile().toURI(), toModels(node.getChildren()));
            }).collect(Collectors.toList());
        }
    }
}
