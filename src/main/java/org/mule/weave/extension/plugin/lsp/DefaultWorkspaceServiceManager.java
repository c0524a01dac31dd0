/*
 * Holds the workspace-level services of the DataWeave language server and a registry that maps
 * workspace folder URIs to project kinds. The constructor builds the UI, configuration, command
 * and DataWeave workspace services from the protocol client and the shared job manager. It then
 * points the exposed WorkspaceService delegate at the DataWeave workspace service. Project kinds
 * are added through onProjectKindCreated or standaloneContribution and removed through
 * onProjectKindRemoved, and each change is forwarded to the DataWeave workspace service.
 * onLanguageClientConnected connects the services to the client and creates the logger factory,
 * and configuration and folder changes are passed on to every registered listener.
 */
package org.mule.weave.extension.plugin.lsp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.mule.weave.extension.api.extension.command.WeaveCommand;
import org.mule.weave.extension.plugin.lsp.jobs.JobManagerServiceProvider;
import org.mule.weave.lsp.commands.CommandManagerService;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.ClientLoggerFactory;
import org.mule.weave.lsp.services.ConfigurationService;
import org.mule.weave.lsp.services.DataWeaveWorkspaceService;
import org.mule.weave.lsp.services.DiagnosticsPublisherService;
import org.mule.weave.lsp.services.TextDocumentTranslatorService;
import org.mule.weave.lsp.services.UIService;
import org.mule.weave.lsp.services.WorkspaceEditService;
import org.mule.weave.lsp.services.WorkspaceServiceContributor;
import org.mule.weave.lsp.services.WorkspaceServiceListener;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.lsp.services.delegate.WorkspaceServiceDelegate;

import scala.Option;

@Singleton
public class DefaultWorkspaceServiceManager implements WorkspaceServiceManager, WorkspaceServiceListener {

    private final DataWeaveProtocolService dataWeaveProtocolService;
    /**
     * Keyed by workspace folder URI; a concurrent map lets lookups in projectKind run while other
     * threads register or remove kinds.
     */
    private ConcurrentHashMap<String, ProjectKind> projectKindsByFolder = new ConcurrentHashMap<>();
    /**
     * Null until standaloneContribution runs, so getStandaloneProjectKind is empty and
     * projectKinds filters nothing out.
     */
    private ProjectKind standaloneProjectKind;
    /**
     * Returned by workspaceService(); the constructor sets its delegate to the DataWeave workspace
     * service.
     */
    private WorkspaceServiceDelegate workspaceService = new WorkspaceServiceDelegate();
    private ClientLoggerFactory clientLoggerFactory;

    private UIService uIService;
    private ConfigurationService configurationService;

    private DataWeaveWorkspaceService dataWeaveWorkspaceService;

    private CommandManagerService commandManagerService;

    private DiagnosticsPublisherService diagnosticsPublisherService = new DiagnosticsPublisherService();
    private WorkspaceEditService workspaceEditService = new WorkspaceEditService();

    private TextDocumentTranslatorService textDocumentTranslatorService = new TextDocumentTranslatorService();


    /**
     * The did-change methods lock this list while they iterate, so a concurrent add or remove
     * cannot break the loop.
     */
    private List<WorkspaceServiceListener> workspaceServiceListeners = Collections.synchronizedList(new ArrayList<>());

    @Inject
    public DefaultWorkspaceServiceManager(DataWeaveProtocolService dataWeaveProtocolService,
                                          JobManagerServiceProvider jobManagerServiceProvider,
                                          WorkspaceExtensionsManager workspaceExtensionsManager) {
        this.dataWeaveProtocolService = dataWeaveProtocolService;
        this.uIService = new UIService(dataWeaveProtocolService.getClient());
        this.configurationService = new ConfigurationService(dataWeaveProtocolService.getClient());
        // Passes this manager along with every command contributed by workspace extensions,
        // converted to an array.
        this.commandManagerService = new CommandManagerService(jobManagerServiceProvider.getJobManagerService(),
                this, workspaceExtensionsManager.customCommands().toArray(new WeaveCommand[0]));
        this.dataWeaveWorkspaceService = new DataWeaveWorkspaceService(this.dataWeaveProtocolService.getClient(),
                jobManagerServiceProvider.getJobManagerService(),
                this.commandManagerService, this);

        // Scala var setter: LSP workspace calls made through workspaceService() reach the
        // DataWeave workspace service.
        this.workspaceService.delegate_$eq(this.dataWeaveWorkspaceService);
    }

    @Override
    public synchronized void standaloneContribution(final String workspaceFolderUri,
                                                    final ProjectKind projectKind,
                                                    final WorkspaceServiceContributor workspaceServiceContributor) {
        // If the folder is already registered, the contributor is not applied, but
        // standaloneProjectKind is still set to the given kind.
        onProjectKindCreated(workspaceFolderUri, projectKind, workspaceServiceContributor);
        this.standaloneProjectKind = projectKind;
    }

    @Override
    public Option<ProjectKind> getStandaloneProjectKind() {
        return Option.apply(this.standaloneProjectKind);
    }

    @Override
    public void onProjectKindCreated(final String workspaceFolderUri,
                                     final ProjectKind projectKind,
                                     final WorkspaceServiceContributor workspaceServiceContributor) {
        // computeIfAbsent makes the first registration for a folder win: the DataWeave service is
        // notified only then, and a later call with the same URI changes nothing.
        projectKindsByFolder.computeIfAbsent(workspaceFolderUri, (uri) -> {
            this.dataWeaveWorkspaceService.onProjectKindCreated(projectKind, workspaceServiceContributor);
            return projectKind;
        });
    }

    @Override
    public Option<ProjectKind> onProjectKindRemoved(final String workspaceFolderUri) {
        // Removing before notifying means the DataWeave service hears only about kinds that were
        // registered; an unknown URI returns empty.
        ProjectKind projectKind = this.projectKindsByFolder.remove(workspaceFolderUri);

        if (projectKind != null) {
            this.dataWeaveWorkspaceService.onProjectKindRemoved(projectKind);
            return Option.apply(projectKind);
        }

        return Option.empty();
    }

    @Override
    public ProjectKind[] projectKinds() {
        // Leaves out the standalone kind by equals; with no standalone kind set, every registered
        // kind is returned.
        return projectKindsByFolder.values().stream().filter(project -> !project.equals(this.standaloneProjectKind)).toArray(ProjectKind[]::new);
    }

    @Override
    public Option<ProjectKind> projectKind(final String uri) {
        // The exact-key check uses the raw URI, while the fallback uses the translated one. A
        // registered folder URI returns its kind at once, and a file URI inside a project is
        // matched through isProjectFile.
        final String translatedUri = this.textDocumentTranslatorService.translate(uri);
        if (this.projectKindsByFolder.containsKey(uri)) {
            return Option.apply(this.projectKindsByFolder.get(uri));
        } else {
            // If several kinds claim the file, findAny does not fix which one is returned; with no
            // match, Option.apply(null) gives an empty Option.
            return Option.apply(projectKindsByFolder.values().stream().filter(projectKind -> {
                return projectKind.isProjectFile(translatedUri);
            }).findAny().orElse(null));
        }
    }

    @Override
    public WorkspaceService workspaceService() {
        return this.workspaceService;
    }

    @Override
    public UIService uIService() {
        return this.uIService;
    }

    @Override
    public DiagnosticsPublisherService diagnosticsPublisherService() {
        return this.diagnosticsPublisherService;
    }

    @Override
    public WorkspaceEditService workspaceEditService() {
        return workspaceEditService;
    }

    @Override
    public TextDocumentTranslatorService textDocumentTranslatorService() {
        return this.textDocumentTranslatorService;
    }

    @Override
    public ConfigurationService configurationService() {
        return this.configurationService;
    }

    @Override
    public CommandManagerService commandManagerService() {
        return this.commandManagerService;
    }

    @Override
    public void onLanguageClientConnected(final LanguageClient languageClient) {
        this.uIService.connect(languageClient);
        this.configurationService.connect(languageClient);
        this.commandManagerService.connect(languageClient);
        // Until this runs, clientLoggerFactory() returns null.
        this.clientLoggerFactory = new ClientLoggerFactory(languageClient);
    }

    @Override
    public ClientLoggerFactory clientLoggerFactory() {
        return clientLoggerFactory;
    }

    @Override
    public void addWorkspaceServiceListeners(WorkspaceServiceListener listener) {
        this.workspaceServiceListeners.add(listener);
    }

    @Override
    public void removeWorkspaceServiceListeners(WorkspaceServiceListener listener) {
        this.workspaceServiceListeners.remove(listener);
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        synchronized (this.workspaceServiceListeners) {
            // Listeners run on the calling thread while the list lock is held, so another thread
            // that adds or removes a listener waits until the loop finishes.
            workspaceServiceListeners.forEach(listener -> listener.didChangeConfiguration(params));
        }
    }

    @Override
    public void didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) {
        synchronized (this.workspaceServiceListeners) {
            workspaceServiceListeners.forEach(listener -> listener.didChangeWorkspaceFolders(params));
        }
    }
}
