/*
 * Registers DefaultDiagnosticService as the implementation created for the DiagnosticService type.
 */
package org.mule.weave.extension.plugin.services;

import com.google.inject.Singleton;

import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.services.DiagnosticService;
import org.mule.weave.extension.api.services.WeaveServiceFactory;

@Singleton
public class DefaultDiagnosticServiceFactory implements WeaveServiceFactory<DiagnosticService> {
    @Override
    public Class<? super DiagnosticService> associatedType() {
        return DiagnosticService.class;
    }

    /**
     * The project is not used. Each call returns a new service that has no tooling service until
     * its context is injected.
     */
    @Override
    public DiagnosticService create(Project project) {
        return new DefaultDiagnosticService();
    }
}
