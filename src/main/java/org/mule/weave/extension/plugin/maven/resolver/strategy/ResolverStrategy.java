/*
 * Common contract for strategies that turn a project into one Aether dependency resolution result.
 */
package org.mule.weave.extension.plugin.maven.resolver.strategy;

import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;

public interface ResolverStrategy {

    DependencyResult resolve() throws DependencyResolutionException;
}
