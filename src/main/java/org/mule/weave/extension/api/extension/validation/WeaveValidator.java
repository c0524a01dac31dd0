package org.mule.weave.extension.api.extension.validation;

/**
 * A validation contributed by an extension.
 */
public interface WeaveValidator {
}
