/*
 * Registers DefaultAstNodeService as the implementation created for the AstNodeService type.
 */
package org.mule.weave.extension.plugin.services.ast;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.WeaveServiceFactory;
import org.mule.weave.extension.api.services.ast.AstNodeService;

@Singleton
public class DefaultAstNodeServiceFactory implements WeaveServiceFactory<AstNodeService> {
    @Override
    public Class<? super AstNodeService> associatedType() {
        return AstNodeService.class;
    }

    /**
     * Ignores the project and returns a new service, which needs its context injected before
     * nodeAt works.
     */
    @Override
    public AstNodeService create(Project project) {
        return new DefaultAstNodeService();
    }
}
