/*
 * Answers AST questions about a DataWeave document through the project's tooling service, which
 * injectContext must set before nodeAt is called. nodeAt opens the document, turns the LSP range
 * into character offsets and asks the document service for the node covering that span.
 * toMarkupContent needs no context.
 */
package org.mule.weave.extension.plugin.services.ast;

import com.google.inject.Singleton;

import java.util.Optional;

import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.Range;
import org.mule.weave.extension.api.services.ast.AstNodeService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.services.DataWeaveToolingService;
import org.mule.weave.v2.api.tooling.ast.DWAstNode;
import org.mule.weave.v2.editor.AstNodeResult;
import org.mule.weave.v2.editor.WeaveDocumentToolingService;
import org.mule.weave.v2.utils.AsciiDocMigrator;

import scala.Option;

@Singleton
public class DefaultAstNodeService implements AstNodeService, ProjectKindContextAware {

    private DataWeaveToolingService toolingService;

    @Override
    public Optional<DWAstNode> nodeAt(String uri, Range range) {
        WeaveDocumentToolingService weaveDocumentToolingService = this.toolingService.openDocument(uri);
        // Both ends of the range are converted to offsets in the opened document, giving the
        // start-to-end span that the node lookup uses.
        int startOffset = weaveDocumentToolingService.offsetOf(range.getStart().getLine(), range.getStart().getCharacter());
        int endOffset = weaveDocumentToolingService.offsetOf(range.getEnd().getLine(), range.getEnd().getCharacter());
        Option<AstNodeResult> maybeAstNodeResult = weaveDocumentToolingService.nodeAt(startOffset, endOffset);
        // The Scala Option from the tooling layer is mapped to a Java Optional, so a span with no
        // node gives an empty result.
        if (maybeAstNodeResult.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(maybeAstNodeResult.get().dwAstNode());
    }

    @Override
    public MarkupContent toMarkupContent(String weaveDoc) {
        // Weave documentation written in AsciiDoc is converted to Markdown and labelled with the
        // markdown kind for the client.
        return new MarkupContent("markdown", AsciiDocMigrator.toMarkDown(weaveDoc));
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        this.toolingService = projectKind.toolingService(DataWeaveToolingService.class);
    }
}
