// Stand-in for the host platform's component lifecycle (org.mule.dx.platform.api.component).
package org.mule.dx.platform.api.component;

public interface ComponentLifecycle {

    default void initialize() {
    }

    default void initialized() {
    }

    default void shutdown() {
    }
}
