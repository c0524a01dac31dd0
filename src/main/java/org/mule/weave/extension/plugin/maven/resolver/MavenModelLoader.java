package org.mule.weave.extension.plugin.maven.resolver;

import java.io.File;

import org.apache.maven.model.Model;

/**
 * Reads pom files into effective models. Failures are reported as the unchecked
 * MavenResolverException.
 */
public interface MavenModelLoader {

    /**
     * Resolves the effective model for a pom file provided.
     *
     * @param pomFile The pom file to be used to resolve the effective model
     * @return The model
     * @throws MavenResolverException if the model cannot be read
     */
    Model effectiveModel(final File pomFile) throws MavenResolverException;
}
