/*
 * Wraps one MIMA context and uses it both to read effective POM models and to resolve a model's
 * full dependency graph. Resolution picks a strategy by packaging, and the multi-module strategy
 * reads each module's POM back through effectiveModel. close closes the shared context.
 */
package org.mule.weave.extension.plugin.maven.resolver;

import eu.maveniverse.maven.mima.context.Context;
import eu.maveniverse.maven.mima.extensions.mmr.MavenModelReader;
import eu.maveniverse.maven.mima.extensions.mmr.ModelRequest;
import eu.maveniverse.maven.mima.extensions.mmr.ModelResponse;

import java.io.File;
import java.io.IOException;

import org.apache.maven.model.Model;
import org.eclipse.aether.graph.DependencyNode;
import org.mule.weave.extension.plugin.maven.resolver.strategy.MultiModuleProjectResolverStrategy;
import org.mule.weave.extension.plugin.maven.resolver.strategy.ProjectResolverStrategy;
import org.mule.weave.extension.plugin.maven.resolver.strategy.ResolverStrategy;

public class MavenResolverModelLoader implements MavenDependencyResolver, MavenModelLoader, AutoCloseable {

    private Context context;

    public MavenResolverModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DependencyNode getDependencyNodeWithTransitive(Model model, String... scopesToExclude) throws MavenResolverException {
        try {
            ResolverStrategy resolverStrategy;
            // An aggregator with "pom" packaging is resolved across all its modules. Any other
            // packaging is resolved as a single project.
            if (model.getPackaging().equals("pom")) {
                resolverStrategy = new MultiModuleProjectResolverStrategy(model, this.context, scopesToExclude, pomFile -> {
                    return effectiveModel(pomFile);
                });
            } else {
                resolverStrategy = new ProjectResolverStrategy(model, this.context, scopesToExclude);
            }

            return resolverStrategy.resolve().getRoot();
        } catch (MavenResolverException e) {
            throw e;
        } catch (Exception e) {
            throw new MavenResolverException(e);
        }
    }

    @Override
    public Model effectiveModel(final File pomFile) throws MavenResolverException {
        try {
            MavenModelReader mmr = new MavenModelReader(this.context);
            ModelResponse response = mmr.readModel(ModelRequest.builder().setPomFile(pomFile.toPath()).build());
            Model effectiveModel = response.getEffectiveModel();
            // The pom file is set on the returned model because later steps derive the project
            // directory from it and match modules by it.
            effectiveModel.setPomFile(pomFile);
            return effectiveModel;
        } catch (Exception e) {
            throw new MavenResolverException(e);
        }
    }

    @Override
    public void close() throws IOException {
        context.close();
    }

}
