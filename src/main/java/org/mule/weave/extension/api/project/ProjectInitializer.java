/*
 * Contract for one kind of project: it reports whether given project metadata fits, and turns that
 * metadata plus a descriptor builder into a project descriptor.
 */
package org.mule.weave.extension.api.project;

import org.mule.dx.platform.api.project.ProjectDescriptor;
import org.mule.dx.platform.api.project.ProjectDescriptorBuilder;

public interface ProjectInitializer {

    boolean supports(ProjectMetadata model);

    ProjectDescriptor initialize(ProjectMetadata model, ProjectDescriptorBuilder builder);

    String getKind();

}
