package org.mule.weave.extension.api.extension;

import org.mule.dx.platform.api.project.Project;

/**
 * An extension contributed to the projects it accepts.
 */
public interface WeaveProjectExtension {

    boolean accept(Project project);
}
