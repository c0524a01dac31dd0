/*
 * Fluent builder for embedded DataWeave language servers. The injected services are fixed at
 * construction, and the setter calls record options on the same instance and return it for
 * chaining. build() validates the options, packs them into an EmbeddedLanguageServerConfiguration
 * and creates a new EmbeddedWeaveLanguageServer. Setters may be called in any order, but build()
 * requires an id, and a file scheme and a translator must be given together.
 */
package org.mule.weave.extension.plugin;

import com.google.inject.Inject;

import java.util.Objects;

import org.eclipse.lsp4j.services.LanguageServer;
import org.mule.weave.extension.api.WeaveLanguageServerBuilder;
import org.mule.weave.extension.plugin.lsp.jobs.JobManagerServiceProvider;
import org.mule.weave.lsp.EmbeddedLanguageServerConfiguration;
import org.mule.weave.lsp.EmbeddedWeaveLanguageServer;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolService;
import org.mule.weave.lsp.project.ProjectKindFactory;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

import scala.Option;

public class DefaultWeaveLanguageServerBuilder implements WeaveLanguageServerBuilder {

    private DataWeaveProtocolService dataWeaveProtocolService;
    private ProjectKindFactory projectKindFactory;
    private WorkspaceServiceManager workspaceServiceManager;
    private JobManagerServiceProvider jobManagerServiceProvider;
    /**
     * Stays null until withId is called; build() throws NullPointerException while it is null.
     */
    private String id = null;
    /**
     * Code lenses and code actions are enabled unless the matching setter turns them off.
     */
    private boolean supportsLenses = true;
    private boolean supportsActions = true;
    private String fileScheme;
    private TextDocumentTranslator textDocumentTranslator;

    @Inject
    public DefaultWeaveLanguageServerBuilder(DataWeaveProtocolService dataWeaveProtocolService,
                                             ProjectKindFactory projectKindFactory,
                                             WorkspaceServiceManager workspaceServiceManager,
                                             JobManagerServiceProvider jobManagerServiceProvider) {
        this.dataWeaveProtocolService = dataWeaveProtocolService;
        this.projectKindFactory = projectKindFactory;
        this.workspaceServiceManager = workspaceServiceManager;
        this.jobManagerServiceProvider = jobManagerServiceProvider;
    }

    @Override
    public WeaveLanguageServerBuilder withId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public WeaveLanguageServerBuilder supportsCodeLenses(Boolean codeLenses) {
        // The Boolean argument is auto-unboxed, so passing null throws NullPointerException here
        // rather than at build().
        this.supportsLenses = codeLenses;
        return this;
    }

    @Override
    public WeaveLanguageServerBuilder supportsCodeActions(Boolean codeActions) {
        this.supportsActions = codeActions;
        return this;
    }

    @Override
    public WeaveLanguageServerBuilder fileScheme(String scheme) {
        this.fileScheme = scheme;
        return this;
    }

    @Override
    public WeaveLanguageServerBuilder textDocumentTranslator(TextDocumentTranslator textDocumentTranslator) {
        this.textDocumentTranslator = textDocumentTranslator;
        return this;
    }

    @Override
    public LanguageServer build() {
        Objects.requireNonNull(this.id, "WeaveLanguageServer 'id' must not be null.");
        // Together with the next check, this makes scheme and translator all-or-nothing. A scheme
        // without a translator fails, and so does a translator without a scheme. Leaving both
        // unset passes.
        if (this.fileScheme != null) {
            Objects.requireNonNull(this.textDocumentTranslator, "WeaveLanguageServer 'textDocumentTranslator' must not be null when setting a 'fileScheme'.");
        }
        if (this.textDocumentTranslator != null) {
            Objects.requireNonNull(this.fileScheme, "WeaveLanguageServer 'fileScheme' must not be null when setting a 'textDocumentLocator'.");
        }

        // Option.apply maps a null field to Scala None and a non-null one to Some, so an unset
        // scheme and translator reach the configuration as empty options. The constructor takes
        // actions before lenses.
        EmbeddedLanguageServerConfiguration lsConfig = new EmbeddedLanguageServerConfiguration(this.id, this.supportsActions, this.supportsLenses, Option.apply(this.fileScheme), Option.apply(this.textDocumentTranslator));

        // Each build() returns a new server and fetches the job manager service from the provider
        // at call time. The builder can be reused and keeps its previously set options.
        return new EmbeddedWeaveLanguageServer(this.projectKindFactory,
                lsConfig,
                dataWeaveProtocolService,
                workspaceServiceManager,
                jobManagerServiceProvider.getJobManagerService());
    }
}
