/*
 * Edits the mapping in one DataWeave document by rewriting AST subtrees and sending the
 * regenerated source to the client as a workspace edit. The model is rebuilt from the document
 * root and the input binding names, and each getModel call refreshes it first. updateExpression
 * and deleteOutputPath take the same path: they choose a target expression, use its start and end
 * offsets to find the AST node, transform that node with ExpressionMapper, and pass the result to
 * applyEdits. applyEdits replaces that same offset range.
 */
package org.mule.weave.extension.plugin.services.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.ApplyWorkspaceEditParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.mule.weave.extension.api.exception.WeaveRuntimeException;
import org.mule.weave.extension.api.services.mapping.ExpressionTypePath;
import org.mule.weave.extension.api.services.mapping.MappingEditor;
import org.mule.weave.lsp.commands.LSPWeaveTextDocument;
import org.mule.weave.lsp.services.WorkspaceEditService;
import org.mule.weave.v2.api.expression.ExpressionMapper;
import org.mule.weave.v2.api.tooling.expression.Expression;
import org.mule.weave.v2.codegen.CodeGenerator$;
import org.mule.weave.v2.editor.AstNodeResult;
import org.mule.weave.v2.editor.VirtualFile;
import org.mule.weave.v2.editor.WeaveDocumentToolingService;
import org.mule.weave.v2.parser.MappingParser;
import org.mule.weave.v2.parser.Message;
import org.mule.weave.v2.parser.ast.AstNode;
import org.mule.weave.v2.parser.ast.structure.DocumentNode;
import org.mule.weave.v2.parser.phase.ParsingContext;
import org.mule.weave.v2.parser.phase.ParsingResult;
import org.mule.weave.v2.parser.phase.PhaseResult;
import org.mule.weave.v2.sdk.ParsingContextFactory;
import org.mule.weave.v2.sdk.WeaveResource;
import org.mule.weave.v2.sdk.WeaveResourceFactory;

import scala.collection.JavaConverters;

public class DefaultMappingEditor extends MappingEditor {

    /**
     * Binding names handed to ExpressionMapper on every rebuild of the model.
     */
    private final ArrayList<String> inputBindings;

    /**
     * Overwritten by each successful updateModel; when the document has no AST, it keeps whatever
     * value it held before.
     */
    private Expression model;
    private final VirtualFile dwFile;
    private final WeaveDocumentToolingService toolingService;
    private final WorkspaceEditService editService;

    public DefaultMappingEditor(VirtualFile vf, ArrayList<String> inputBindings, WeaveDocumentToolingService toolingService, WorkspaceEditService editService) {
        this.dwFile = vf;
        this.inputBindings = inputBindings;
        this.toolingService = toolingService;
        this.editService = editService;

        // The model is built here and again by each getModel, from the document's current AST. It
        // stays null while the document has never had an AST.
        this.updateModel();
    }

    /**
     * Leaves the model unchanged when there is no AST, so a failed lookup never clears an earlier
     * model.
     */
    private void updateModel() {
        Optional<AstNode> maybeBody = this.ast();
        if (maybeBody.isEmpty()) {
            return;
        }

        AstNode body = maybeBody.get();
        // ExpressionMapper takes a Scala List, so the Java list is wrapped and converted first.
        this.model = ExpressionMapper.getScriptMappingExpression(body, JavaConverters.asScalaBuffer(this.inputBindings).toList());
    }

    @Override
    public Expression getModel() {
        this.updateModel();
        return model;
    }

    @Override
    public void updateExpression(ExpressionTypePath outputPath, String expression) throws WeaveRuntimeException {
        // A path without its own root expression is edited against the whole script mapping.
        Expression targetExpression = outputPath.rootExpression != null ? outputPath.rootExpression : this.getModel();
        if (targetExpression == null) {
            throw new WeaveRuntimeException("[DefaultMappingService]: Unable to get target node to be edited");
        }
        // These offsets are character indexes into the document. The same pair finds the node here
        // and is the range replaced by applyEdits.
        int startIdx = targetExpression.location().getStartPosition().getIndex();
        int endIdx = targetExpression.location().getEndPosition().getIndex();

        AstNode currentNode;
        try {
            // An empty lookup makes get throw. That failure, and any other, is reported as the
            // same WeaveRuntimeException.
            currentNode = this.toolingService.nodeAt(startIdx, endIdx).get().astNode();
        } catch (Exception e) {
            throw new WeaveRuntimeException("[DefaultMappingService]: Unable to get target node to be edited");
        }

        // split takes a regex, so the dot is escaped. For example, "user.address.city" becomes
        // ["user", "address", "city"], and an empty path yields one empty segment.
        String[] outputSegments = outputPath.typePath.split("\\.");
        // The snippet is parsed before any edit is built, so a parse failure throws and nothing is
        // sent to the client.
        AstNode expressionAst = this.parseAssignmentSnippet(expression);

        // The returned node is the whole target node, with the parsed expression placed at the
        // path under it.
        AstNode newNode = ExpressionMapper.scaffoldOutputForPath(outputSegments, currentNode, expressionAst);

        this.applyEdits(startIdx, endIdx, newNode);
    }

    @Override
    public void deleteOutputPath(ExpressionTypePath outputPath) {
        // The target is resolved exactly as in updateExpression, with a delete-specific error
        // message.
        Expression targetExpression = outputPath.rootExpression != null ? outputPath.rootExpression : this.getModel();
        if (targetExpression == null) {
            throw new WeaveRuntimeException("[DefaultMappingService]: Unable to get target node to be deleted");
        }
        int startIdx = targetExpression.location().getStartPosition().getIndex();
        int endIdx = targetExpression.location().getEndPosition().getIndex();

        AstNode currentNode;
        try {
            currentNode = this.toolingService.nodeAt(startIdx, endIdx).get().astNode();
        } catch (Exception e) {
            throw new WeaveRuntimeException("[DefaultMappingService]: Unable to get target node to be deleted");
        }

        String[] outputSegments = outputPath.typePath.split("\\.");
        // The rebuilt target node lacks the output at the given segments and replaces the whole
        // original range.
        AstNode newNode = ExpressionMapper.deleteOutputAtPath(currentNode, outputSegments);

        this.applyEdits(startIdx, endIdx, newNode);
    }

    /**
     * LSPWeaveTextDocument turns the replacement into LSP text edits. These are sent as one
     * workspace edit keyed by this file's URL, and updates and deletions both carry the "Update
     * Expression" label.
     */
    private void applyEdits(int startIdx, int endIdx, AstNode newNode) {
        LSPWeaveTextDocument document = new LSPWeaveTextDocument(this.toolingService);
        // The new text is generated from the AST, so the replaced range loses its original
        // formatting.
        document.replace(startIdx, endIdx, CodeGenerator$.MODULE$.generate(newNode));

        WorkspaceEdit edit = new WorkspaceEdit();
        HashMap<String, List<TextEdit>> changes = new HashMap<>();
        changes.put(this.dwFile.url(), document.edits());

        edit.setChanges(changes);
        this.editService.applyEdit(new ApplyWorkspaceEditParams(edit, "Update Expression"));
    }

    /**
     * Returns the root inside the DocumentNode, not the DocumentNode itself. The cast requires the
     * tooling service's AST to be a DocumentNode.
     */
    private Optional<AstNode> ast() {
        if (this.toolingService.ast().isEmpty()) {
            return Optional.empty();
        }

        DocumentNode documentNode = (DocumentNode) this.toolingService.ast().get().astNode();
        return Optional.of(documentNode.root());
    }

    /**
     * Parses the snippet on its own as a mapping, running only the parsing phase.
     */
    private AstNode parseAssignmentSnippet(String snippet) throws WeaveRuntimeException {
        WeaveResource weaveResource = WeaveResourceFactory.fromContent(snippet);
        ParsingContext parsingContext = ParsingContextFactory.createParsingContext(false);

        PhaseResult<ParsingResult<DocumentNode>> parseResult = MappingParser.parse(MappingParser.parsingPhase(), weaveResource, parsingContext);
        // It throws only when errors come with no result; a partial result that has errors still
        // returns its root.
        if (parseResult.hasErrors() && !parseResult.hasResult()) {
            // Each error entry is a pair whose second element is the Message holding the text.
            List<String> errorMessages = JavaConverters.seqAsJavaList(parseResult.errorMessages()).stream().map(t -> ((Message) t._2).getMessage()).collect(Collectors.toList());
            throw new WeaveRuntimeException(String.format("[DefaultMappingService]: Unable to parse expression \"%s\". Parsing failed with: %s", snippet, String.join("\n", errorMessages)));
        }

        ParsingResult<DocumentNode> result = parseResult.getResult();

        return result.astNode().root();
    }
}
