/*
 * Creates mapping editors for files of a project. injectContext must run before open, because it
 * supplies the file system, the DataWeave tooling service and the workspace edit service. open
 * resolves the URI to a virtual file, opens that document in the tooling service, and builds a new
 * DefaultMappingEditor for each call.
 */
package org.mule.weave.extension.plugin.services.mapping;

import java.util.ArrayList;

import org.mule.weave.extension.api.services.mapping.MappingEditor;
import org.mule.weave.extension.api.services.mapping.MappingService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.services.DataWeaveToolingService;
import org.mule.weave.lsp.services.WorkspaceEditService;
import org.mule.weave.lsp.vfs.ProjectFileSystemService;
import org.mule.weave.v2.editor.VirtualFile;
import org.mule.weave.v2.editor.WeaveDocumentToolingService;

public class DefaultMappingService implements MappingService, ProjectKindContextAware {

    private ProjectFileSystemService projectVirtualFileSystem;
    private DataWeaveToolingService toolingService;
    private WorkspaceEditService editService;

    @Override
    public MappingEditor open(String uri, ArrayList<String> inputBindings) throws Exception {
        VirtualFile file = projectVirtualFileSystem.file(uri);
        // An unknown URI fails here, before the document is opened in the tooling service.
        if (file == null) {
            throw new RuntimeException("[DefaultMappingService]: unable to open file " + uri);
        }

        WeaveDocumentToolingService documentToolingService = toolingService.openDocument(uri);
        return new DefaultMappingEditor(file, inputBindings, documentToolingService, editService);
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        // Both tooling services come from the project kind, while edits go through the context's
        // workspace edit service.
        this.projectVirtualFileSystem = projectKind.toolingService(ProjectFileSystemService.class);
        this.toolingService = projectKind.toolingService(DataWeaveToolingService.class);
        this.editService = context.workspaceEditService();
    }
}
