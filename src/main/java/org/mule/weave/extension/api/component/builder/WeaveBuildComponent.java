/*
 * Lifecycle component that builds a project, with or without its tests.
 */
package org.mule.weave.extension.api.component.builder;

import org.mule.dx.platform.api.component.ComponentLifecycle;

public interface WeaveBuildComponent extends ComponentLifecycle {

    void build();

    void buildWithTests();
}
