// Stand-in for the host platform's component factory (org.mule.dx.platform.api.component): creates a project's component of one type.
package org.mule.dx.platform.api.component;

import org.mule.dx.platform.api.project.Project;

public interface ComponentFactory<T> {

    Class<? super T> associatedType();

    T create(Project project);

    default boolean applies(Project project) {
        return true;
    }
}
