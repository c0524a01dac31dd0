/*
 * Produces LSP diagnostics for a document by validating it through the project's DataWeave tooling
 * service and converting the validation messages. The tooling service is set only by
 * injectContext, so that call must come before getDiagnostics. Otherwise the returned future fails
 * with a NullPointerException.
 */
package org.mule.weave.extension.plugin.services;

import com.google.inject.Singleton;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.mule.weave.extension.api.services.DiagnosticService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.services.DataWeaveToolingService;
import org.mule.weave.v2.editor.ValidationMessages;

@Singleton
public class DefaultDiagnosticService implements DiagnosticService, ProjectKindContextAware {

    private DataWeaveToolingService toolingService;

    @Override
    public CompletableFuture<List<Diagnostic>> getDiagnostics(TextDocumentIdentifier textDocument) {
        return CompletableFuture.supplyAsync(() -> {
            ValidationMessages validationMessages = this.toolingService.validate(textDocument.getUri(), Optional.empty());
            return this.toolingService.toDiagnostics(validationMessages);
        });
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        // Each injection replaces the tooling service, so later diagnostics use the project kind
        // that was injected last.
        this.toolingService = projectKind.toolingService(DataWeaveToolingService.class);
    }
}
