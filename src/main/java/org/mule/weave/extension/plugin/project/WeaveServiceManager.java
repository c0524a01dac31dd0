/*
 * Supplies the list of WeaveService instances attached to a given project.
 */
package org.mule.weave.extension.plugin.project;

import java.util.List;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.WeaveService;

public interface WeaveServiceManager {

    List<WeaveService> servicesFor(Project project);

}
