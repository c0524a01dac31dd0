/*
 * Lifecycle component exposing a project's DataWeave version and its resolved dependency
 * artifacts, with reload to refresh them.
 */
package org.mule.weave.extension.api.component.dependency;

import org.mule.dx.platform.api.component.ComponentLifecycle;

public interface WeaveDependencyComponent extends ComponentLifecycle {

    String dwVersion();

    void reload();

    DependencyArtifact[] dependencies();
}
