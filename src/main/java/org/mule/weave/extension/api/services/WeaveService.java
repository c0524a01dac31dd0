package org.mule.weave.extension.api.services;

import org.mule.weave.extension.api.lifecycle.LanguageServerLifecycle;

/**
 * A per-project service, started and stopped with its project.
 */
public interface WeaveService extends LanguageServerLifecycle {
}
