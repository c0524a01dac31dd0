/*
 * Resolves a project model into the root node of its transitive dependency graph, optionally
 * leaving out named scopes.
 */
package org.mule.weave.extension.plugin.maven.resolver;

import org.apache.maven.model.Model;
import org.eclipse.aether.graph.DependencyNode;

public interface MavenDependencyResolver {

    DependencyNode getDependencyNodeWithTransitive(final Model model,
                                                   final String... scopesToExclude) throws MavenResolverException;
}
