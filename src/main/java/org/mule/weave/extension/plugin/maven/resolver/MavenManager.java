package org.mule.weave.extension.plugin.maven.resolver;

/**
 * Defines a component that is able to resolve and load models and dependencies.
 */
public interface MavenManager {

    /**
     * Gives the resolver for a model's full dependency tree.
     */
    MavenDependencyResolver getDependencyResolver();

    /**
     * Gives the loader that turns a pom file into its effective model.
     */
    MavenModelLoader getMavenModelLoader();

}
