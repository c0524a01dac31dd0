/*
 * Marks components that accept a project kind context and their owning ProjectKind through a
 * single injection call.
 */
package org.mule.weave.extension.plugin.project;

import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;

public interface ProjectKindContextAware {

    void injectContext(ProjectKindContext context, ProjectKind projectKindAdapter);

}
