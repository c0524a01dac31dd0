/*
 * Drives the language services through a LanguageTestProject, one test per area. Diagnostics are
 * checked both on request and when pushed after didOpen and didChange. AST nodes are looked up by
 * range, and doc text is converted to Markdown. Indexer partitions are followed through
 * watched-file events, open and close of unsaved documents, and structure changes. The mapping
 * editor's changes come back as workspace edits. Each test writes its scripts under a fresh
 * temporary home, and asynchronous results are awaited by polling the project's queues with a
 * timeout.
 */
package org.mule.weave.extension.plugin.services;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.weave.extension.plugin.services.LanguageTestProject.write;

import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.ApplyWorkspaceEditParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.dx.platform.api.project.Project;
import org.mule.weave.extension.api.exception.WeaveRuntimeException;
import org.mule.weave.extension.api.extension.indexer.IndexEntry;
import org.mule.weave.extension.api.extension.indexer.IndexPartition;
import org.mule.weave.extension.api.extension.indexer.IndexerExtension;
import org.mule.weave.extension.api.extension.indexer.IndexerID;
import org.mule.weave.extension.api.services.DiagnosticService;
import org.mule.weave.extension.api.services.ast.AstNodeService;
import org.mule.weave.extension.api.services.indexer.IndexService;
import org.mule.weave.extension.api.services.mapping.ExpressionTypePath;
import org.mule.weave.extension.api.services.mapping.MappingEditor;
import org.mule.weave.extension.api.services.mapping.MappingService;
import org.mule.weave.lsp.project.events.ProjectStructureChangedEvent;
import org.mule.weave.v2.api.tooling.ast.DWAstNode;
import org.mule.weave.v2.api.tooling.expression.InputSelectionExpression;
import org.mule.weave.v2.api.tooling.expression.ObjectExpression;
import org.mule.weave.v2.api.tooling.internal.DefaultDWAstNode;
import org.mule.weave.v2.codegen.CodeGenerator;
import org.mule.weave.v2.parser.ast.ObjectNode;
import org.mule.weave.v2.parser.ast.SelectorNode;
import org.mule.weave.v2.parser.ast.VariableReferenceNode;

class LanguageServicesTest {

    private static final String SCRIPT = "%dw 2.0\noutput application/json\n---\n{ a: payload.x, b: [1, 2] }\n";
    private static final String BROKEN = "%dw 2.0\n---\n{ a: payload.x +++ }\n";

    @TempDir
    Path home;

    /**
     * Lines and characters are 0-based, as LSP positions are; the end position is exclusive.
     */
    private static Range range(int line, int from, int toLine, int to) {
        return new Range(new Position(line, from), new Position(toLine, to));
    }

    @Test
    void diagnosticsOfValidAndBrokenScriptsAreAlsoPublishedForOpenedAndChangedDocuments() throws Exception {
        String ok = write(home, "src/ok.dwl", SCRIPT);
        String bad = write(home, "src/bad.dwl", BROKEN);
        LanguageTestProject project = new LanguageTestProject(home);
        DiagnosticService service = project.service(DiagnosticService.class);

        assertEquals(List.of(), service.getDiagnostics(new TextDocumentIdentifier(ok)).get(5, SECONDS));
        List<org.eclipse.lsp4j.Diagnostic> diagnostics = service.getDiagnostics(new TextDocumentIdentifier(bad)).get(5, SECONDS);
        assertEquals(1, diagnostics.size());
        assertEquals(range(2, 15, 2, 16), diagnostics.get(0).getRange());

        // The opened text "[1," replaces the valid file content for the server. Its error is an
        // empty range at column 3, the end of the text.
        project.server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(ok, "dataweave", 1, "[1,")));
        PublishDiagnosticsParams opened = project.diagnostics.poll(5, SECONDS);
        assertEquals(ok, opened.getUri());
        assertEquals(List.of(range(0, 3, 0, 3)), opened.getDiagnostics().stream().map(d -> d.getRange()).toList());
        // The file on disk still holds the valid SCRIPT, yet the pulled diagnostics equal the
        // pushed ones, so getDiagnostics reads the open document's text.
        assertEquals(service.getDiagnostics(new TextDocumentIdentifier(ok)).get(5, SECONDS), opened.getDiagnostics());

        // A change event with no range replaces the whole text, here with the valid "[1]" at
        // version 2.
        project.server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(ok, 2),
                List.of(new TextDocumentContentChangeEvent("[1]"))));
        // Each change publishes again, here with an empty list.
        assertEquals(List.of(), project.diagnostics.poll(5, SECONDS).getDiagnostics());
    }

    @Test
    void nodeAtGivesTheSmallestCoveringNodeAndDocsBecomeMarkdown() throws Exception {
        String ok = write(home, "src/ok.dwl", SCRIPT);
        String bad = write(home, "src/bad.dwl", BROKEN);
        AstNodeService service = new LanguageTestProject(home).service(AstNodeService.class);

        // A range covering only the x of payload.x resolves to the enclosing selector. AST nodes
        // compare by structure, so a freshly built node can serve as the expected value.
        DWAstNode selector = service.nodeAt(ok, range(3, 13, 3, 14)).orElseThrow();
        assertEquals(new SelectorNode(new VariableReferenceNode("payload"), "x"), ((DefaultDWAstNode) selector).node());
        // Columns 2 to 24 span parts of both fields, so the smallest node covering them is the
        // whole object.
        assertInstanceOf(ObjectNode.class, ((DefaultDWAstNode) service.nodeAt(ok, range(3, 2, 3, 24)).orElseThrow()).node());
        // A script that does not parse gives no node at all, not a partial tree.
        assertEquals(Optional.empty(), service.nodeAt(bad, range(2, 2, 2, 3)));

        // The AsciiDoc-style heading and source block come out as a Markdown heading and a fenced
        // code block.
        assertEquals("# Title\n```json\n{}\n```\ntext", service.toMarkupContent("= Title\n[source,json]\n----\n{}\n----\ntext").getValue());
    }

    @Test
    void indexersGetAPartitionEachKeptUpToDateWithTheProjectFiles() throws Exception {
        String a = write(home, "src/a.dwl", "[1, 2]");
        // Both indexers go into the Guice multibinder set, and each gets its own partition keyed
        // by its IndexerID name.
        Module indexers = binder -> {
            Multibinder<IndexerExtension<?, ?>> set = Multibinder.newSetBinder(binder, new TypeLiteral<IndexerExtension<?, ?>>() {});
            set.addBinding().toInstance(new BodyIndexer("first"));
            set.addBinding().toInstance(new BodyIndexer("second"));
        };
        LanguageTestProject project = new LanguageTestProject(home, indexers);
        // initialized starts indexing, which ends with an IndexingFinishedEvent in the indexed
        // queue.
        project.server.initialized(new InitializedParams());
        assertNotNull(project.indexed.poll(10, SECONDS));
        // The dependency job takes the language modules from the local repository the project laid out, before another test moves it.
        for (int i = 0; i < 100 && project.kind.dependencyManager().dependencies().length == 0; i++) {
            Thread.sleep(100);
        }
        // The two dependencies are wlang and native-modules, placed in the local repository by the
        // LanguageTestProject constructor.
        assertEquals(2, project.kind.dependencyManager().dependencies().length);
        IndexService index = project.service(IndexService.class);
        IndexPartition<String, String> first = index.partitionOf(new IndexerID<>("first"));
        // Entries are kept per uri, and the value is the regenerated source "[1, 2]" behind the
        // indexer's name.
        assertEquals(List.of("first:[1, 2]"), first.entriesFor(a));
        assertEquals(List.of("second:[1, 2]"), index.partitionOf(new IndexerID<String, String>("second")).entriesFor(a));

        String b = write(home, "src/b.dwl", "true");
        // A Created event indexes a file that was not there at startup.
        watched(project, b, FileChangeType.Created);
        assertEquals(List.of("first:true"), first.entriesFor(b));
        write(home, "src/b.dwl", "false");
        watched(project, b, FileChangeType.Changed);
        assertEquals(List.of("first:false"), first.entriesFor(b));
        write(home, "src/a.dwl", "[1,");
        watched(project, a, FileChangeType.Changed);
        // Once a.dwl no longer parses, its old entries are dropped rather than kept.
        assertEquals(List.of(), first.entriesFor(a));
        Files.delete(home.resolve("src/b.dwl"));
        watched(project, b, FileChangeType.Deleted);
        assertEquals(List.of(), first.entriesFor(b));
        // This uri never exists on disk, so its entries come only from the open text and go away
        // on close.
        String unsaved = home.resolve("src/New.dwl").toUri().toString();
        project.server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(unsaved, "dataweave", 1, "1")));
        assertEquals(List.of("first:1"), first.entriesFor(unsaved));
        project.server.getTextDocumentService().didClose(new DidCloseTextDocumentParams(new TextDocumentIdentifier(unsaved)));
        assertEquals(List.of(), first.entriesFor(unsaved));

        String c = write(home, "src/c.dwl", "null");
        // The queue is cleared so the poll below waits for the event of this reindex, not a
        // leftover one.
        project.indexed.clear();
        // c.dwl was written without any file event, so only the full reindex this structure change
        // triggers can find it.
        project.kind.eventBus().fire(new ProjectStructureChangedEvent(project.kind.structure(), project.kind.structure()));
        assertNotNull(project.indexed.poll(10, SECONDS));
        assertEquals(List.of("first:null"), index.partitionOf(new IndexerID<String, String>("first")).entriesFor(c));
    }

    /**
     * Sends one file event, as a client's file watcher would.
     */
    private static void watched(LanguageTestProject project, String uri, FileChangeType type) {
        project.server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(List.of(new FileEvent(uri, type))));
    }

    /** Indexes each file's uri to its regenerated source, prefixed with the indexer's name. */
    private record BodyIndexer(String name) implements IndexerExtension<String, String> {
        @Override
        public IndexerID<String, String> id() {
            return new IndexerID<>(name);
        }

        @Override
        public List<IndexEntry<String, String>> index(String uri, DWAstNode node) {
            // CodeGenerator turns the AST back into source text, so "[1, 2]" indexes as "first:[1,
            // 2]".
            return List.of(new IndexEntry<>(uri, name + ":" + CodeGenerator.generate(((DefaultDWAstNode) node).node())));
        }

        @Override
        public boolean accept(Project project) {
            // Every project is accepted, so both indexers run on the test project.
            return true;
        }
    }

    @Test
    void mappingEditorScaffoldsAndDeletesOutputPathsThroughWorkspaceEdits() throws Exception {
        String ok = write(home, "src/ok.dwl", SCRIPT);
        LanguageTestProject project = new LanguageTestProject(home);
        MappingService service = project.service(MappingService.class);
        MappingEditor editor = service.open(ok, new ArrayList<>(List.of("payload")));

        ObjectExpression model = (ObjectExpression) editor.getModel();
        assertEquals(2, model.fields().size());
        // The first field, a, holds payload.x, which the model shows as an input selection.
        assertInstanceOf(InputSelectionExpression.class, model.fields().head().value());

        // The path "c.d" creates a nested object c holding d, placed after the existing fields.
        // The edit then replaces the whole body line with the pretty-printed object.
        editor.updateExpression(new ExpressionTypePath(null, "c.d"), "payload.y");
        assertEquals("{\n  a: payload.x,\n  b: [1, 2],\n  c: {\n    d: payload.y\n  }\n}", onlyEdit(project, ok).getNewText());
        // The client only recorded the earlier edit and never wrote it to disk, so this edit again
        // starts from SCRIPT. That is why c is absent from the result.
        editor.deleteOutputPath(new ExpressionTypePath(null, "a"));
        assertEquals("{\n  b: [1, 2]\n}", onlyEdit(project, ok).getNewText());
        // The client applied an edit: the next one works on the document's new text.
        write(home, "src/ok.dwl", "%dw 2.0\noutput application/json\n---\n{ c: { d: payload.y }, a: payload.x }\n");
        editor.deleteOutputPath(new ExpressionTypePath(null, "a"));
        TextEdit edit = project.edits.poll(5, SECONDS).getEdit().getChanges().get(ok).get(0);
        // The rewritten body line "{ c: { d: payload.y }, a: payload.x }" is 37 characters, so the
        // replaced range ends at column 37.
        assertEquals(range(3, 0, 3, 37), edit.getRange());
        assertEquals("{\n  c: {\n    d: payload.y\n  }\n}", edit.getNewText());

        // An expression that does not parse is rejected with an exception quoting its text.
        WeaveRuntimeException error = assertThrows(WeaveRuntimeException.class, () -> editor.updateExpression(new ExpressionTypePath(null, "c"), "1 +"));
        assertTrue(error.getMessage().contains("\"1 +\""), error.getMessage());
        String missing = ok.replace("ok.dwl", "none.dwl");
        // Opening a uri with no file behind it fails with a message naming that uri.
        assertTrue(assertThrows(Exception.class, () -> service.open(missing, new ArrayList<>())).getMessage().contains(missing));
    }

    /**
     * Checks that the edit touches only the given document with one edit spanning SCRIPT's whole
     * body line, then returns that edit.
     */
    private static TextEdit onlyEdit(LanguageTestProject project, String uri) throws InterruptedException {
        ApplyWorkspaceEditParams params = project.edits.poll(5, SECONDS);
        assertEquals(List.of(uri), List.copyOf(params.getEdit().getChanges().keySet()));
        List<TextEdit> edits = params.getEdit().getChanges().get(uri);
        assertEquals(1, edits.size());
        assertEquals(range(3, 0, 3, 27), edits.get(0).getRange());
        return edits.get(0);
    }
}
