package org.mule.weave.extension.api.extension.action;

/**
 * A code action contributed by an extension.
 */
public interface WeaveCodeActionProvider {
}
