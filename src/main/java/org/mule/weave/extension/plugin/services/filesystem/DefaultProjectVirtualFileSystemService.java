/*
 * Resolves URIs to virtual files through the project's file system service and adapts each result
 * to the API VirtualFile type. The file system service is set only by injectContext, which must
 * run before getVirtualFile.
 */
package org.mule.weave.extension.plugin.services.filesystem;

import com.google.inject.Singleton;

import org.mule.weave.extension.api.filesystem.VirtualFile;
import org.mule.weave.extension.api.services.filesystem.ProjectVirtualFileSystemService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.vfs.ProjectFileSystemService;
import org.mule.weave.lsp.vfs.VirtualFileAdapter;

@Singleton
public class DefaultProjectVirtualFileSystemService implements ProjectVirtualFileSystemService, ProjectKindContextAware {

    private ProjectFileSystemService projectFileSystemService;

    @Override
    public VirtualFile getVirtualFile(String uri) {
        return VirtualFileAdapter.apply(this.projectFileSystemService.file(uri));
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        // The file system service is looked up from the project kind as a tooling service, in the
        // same way the other services get theirs.
        this.projectFileSystemService = projectKind.toolingService(ProjectFileSystemService.class);
    }
}
