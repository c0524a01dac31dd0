/*
 * Protocol handler that creates DataWeave language servers. As a Guice singleton, it receives its
 * shared services through constructor injection once. Each createService call then builds a new
 * WeaveLanguageServer from those same services, plus a job manager service fetched from the
 * provider at that moment.
 */
package org.mule.weave.extension.plugin;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.mule.dx.platform.api.protocol.LSPProtocolHandler;
import org.mule.weave.extension.plugin.lsp.jobs.JobManagerServiceProvider;
import org.mule.weave.extension.plugin.project.DefaultProjectKindFactory;
import org.mule.weave.lsp.WeaveLanguageServer;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

@Singleton
public class DataWeaveLSPComponent implements LSPProtocolHandler<LanguageClient, LanguageServer> {

    /**
     * Injected as the concrete DefaultProjectKindFactory rather than the ProjectKindFactory
     * interface, so Guice resolves this class directly instead of going through the interface link
     * in DWLSPModule.
     */
    private final DefaultProjectKindFactory projectKindFactory;
    private final DataWeaveProtocolService dataWeaveProtocolService;
    private final WorkspaceServiceManager workspaceServiceManager;
    private final JobManagerServiceProvider jobManagerServiceProvider;

    @Inject
    public DataWeaveLSPComponent(DefaultProjectKindFactory projectKindFactory,
                                 DataWeaveProtocolService dataWeaveProtocolService, WorkspaceServiceManager workspaceServiceManager, JobManagerServiceProvider jobManagerServiceProvider) {
        this.projectKindFactory = projectKindFactory;
        this.dataWeaveProtocolService = dataWeaveProtocolService;
        this.workspaceServiceManager = workspaceServiceManager;
        this.jobManagerServiceProvider = jobManagerServiceProvider;
    }

    /**
     * The arguments list is ignored. Each call returns a distinct server instance, yet every
     * server shares the injected project kind factory, protocol service and workspace service
     * manager.
     */
    @Override
    public LanguageServer createService(List<String> arguments) {
        return new WeaveLanguageServer(projectKindFactory, dataWeaveProtocolService, workspaceServiceManager, jobManagerServiceProvider.getJobManagerService());
    }

    /**
     * Returns the standard lsp4j LanguageClient type as the client-side interface paired with the
     * servers this handler creates.
     */
    public Class<? extends LanguageClient> getClientInterface() {
        return LanguageClient.class;
    }
}
