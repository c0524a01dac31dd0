/*
 * Lifecycle component that computes a project's module layout from its metadata.
 */
package org.mule.weave.extension.api.component.structure;

import org.mule.dx.platform.api.component.ComponentLifecycle;
import org.mule.weave.extension.api.project.ProjectMetadata;

public interface WeaveProjectStructureComponent extends ComponentLifecycle {

    WeaveProjectStructure structure(ProjectMetadata metadata);
}
