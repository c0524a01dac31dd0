/*
 * Drives DataWeaveLSPComponent's language server in-process and checks how WorkspaceServiceManager
 * tracks the workspace. It covers project kinds per folder and per file, and listener and
 * event-bus notifications in order when configuration or folders change. It also covers a
 * standalone kind for a document outside every folder, and a structure-change event when a watched
 * pom turns the library into a multi-module project.
 */
package org.mule.weave.extension.plugin.lsp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mule.weave.extension.plugin.TestProjects.pom;
import static org.mule.weave.extension.plugin.TestProjects.write;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.events.ProjectStoppedEvent;
import org.mule.weave.extension.plugin.DataWeaveLSPComponent;
import org.mule.weave.extension.plugin.TestProjects;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.events.OnProjectStructureChanged;
import org.mule.weave.lsp.project.events.ProjectStructureChangedEvent;
import org.mule.weave.lsp.services.WorkspaceServiceListener;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

class WorkspaceFoldersTest {

    @TempDir
    File dir;

    String uri(String path) {
        // File.toURI adds a trailing slash when the path is an existing directory, so folder URIs
        // here end with / once the folder exists.
        return new File(dir, path).toURI().toString();
    }

    WorkspaceFolder folder(String name) {
        return new WorkspaceFolder(uri(name), name);
    }

    @Test
    void theWorkspaceFollowsItsFoldersAndDocuments() throws Exception {
        Injector injector = TestProjects.injector();
        write(dir, "lib/pom.xml", pom("lib", "dw-library"));
        new File(dir, "plain").mkdirs();
        new File(dir, "added").mkdirs();
        List<Object> seen = new CopyOnWriteArrayList<>();
        // Names of stopped projects go into the same list as the listener calls, so the assertion
        // below also checks their relative order.
        injector.getInstance(Key.get(IEventBus.class, Names.named("dwbus"))).subscribe(ProjectStoppedEvent.class, e -> seen.add(e.projectMetadata().home().getName()));
        WorkspaceServiceManager manager = injector.getInstance(WorkspaceServiceManager.class);
        manager.addWorkspaceServiceListeners(new WorkspaceServiceListener() {
            public void didChangeConfiguration(DidChangeConfigurationParams params) {
                seen.add(params);
            }

            public void didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) {
                seen.add(params);
            }
        });
        // initialized is never sent, so only initialize sets up the projects.
        LanguageServer server = injector.getInstance(DataWeaveLSPComponent.class).createService(List.of());
        InitializeParams init = new InitializeParams();
        init.setWorkspaceFolders(List.of(folder("lib"), folder("plain")));
        server.initialize(init).get(30, SECONDS);

        ProjectKind lib = manager.projectKind(uri("lib")).get();
        // A file path under a folder maps to that folder's project kind instance, even though the
        // file does not exist.
        assertSame(lib, manager.projectKind(uri("lib/src/main/dw/A.dwl")).get());

        DidChangeConfigurationParams configuration = new DidChangeConfigurationParams(Map.of("previewTimeout", "5"));
        server.getWorkspaceService().didChangeConfiguration(configuration);
        DidChangeWorkspaceFoldersParams folders = new DidChangeWorkspaceFoldersParams(new WorkspaceFoldersChangeEvent(List.of(folder("added")), List.of(folder("plain"))));
        server.getWorkspaceService().didChangeWorkspaceFolders(folders);
        // Listeners see the configuration change, then the folder change, and only then does
        // removing plain stop its project.
        assertEquals(List.of(configuration, folders, "plain"), seen);
        assertFalse(manager.projectKind(uri("plain")).isDefined());
        // added has no pom, as plain had none, and still gets its own kind next to lib.
        assertEquals(Set.of(lib, manager.projectKind(uri("added")).get()), Set.of(manager.projectKinds()));

        String loose = uri("loose/x.dwl");
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(loose, "dataweave", 1, "1")));
        // A document outside every folder is served by the standalone kind, and that kind is not
        // counted among projectKinds.
        assertSame(manager.getStandaloneProjectKind().get(), manager.projectKind(loose).get());
        assertEquals(2, manager.projectKinds().length);

        List<Integer> modules = new CopyOnWriteArrayList<>();
        // Records how many modules the project has after each structure change.
        lib.eventBus().register(ProjectStructureChangedEvent.PROJECT_STRUCTURE_CHANGED(), (OnProjectStructureChanged) (before, after) -> modules.add(after.modules().length));
        // The root pom is rewritten as a pom-packaged aggregator of module m, and m gets its own
        // dw-library pom before the change is reported.
        String pomUri = write(dir, "lib/pom.xml", pom("lib", "pom", "m")).toURI().toString();
        write(dir, "lib/m/pom.xml", pom("m", "dw-library"));
        server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(List.of(new FileEvent(pomUri, FileChangeType.Changed))));
        // Exactly one structure-change event arrives for the reported pom, and the new structure
        // has two modules.
        assertEquals(List.of(2), modules);
        server.shutdown().get(30, SECONDS);
    }
}
