/*
 * Unchecked exception that resolution and model loading use to report failures, wrapping the
 * underlying cause when there is one.
 */
package org.mule.weave.extension.plugin.maven.resolver;

public class MavenResolverException extends RuntimeException {

    public MavenResolverException(String message) {
        super(message);
    }

    public MavenResolverException(Throwable t) {
        super(t);
    }

    public MavenResolverException(String message, Throwable t) {
        super(message, t);
    }
}
