package org.mule.weave.extension.api.services;

import org.mule.dx.platform.api.component.ComponentFactory;

/**
 * Creates a per-project service; it applies to every project.
 */
public interface WeaveServiceFactory<T extends WeaveService> extends ComponentFactory<T> {
}
