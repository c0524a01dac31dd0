/*
 * Opens a dw-library Maven project and checks that a script under src/main/dw is named by its path
 * below that root, with segments joined by "::", while a script outside every source root gets no
 * virtual file.
 */
package org.mule.weave.extension.plugin.services.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mule.weave.extension.plugin.TestProjects.pom;
import static org.mule.weave.extension.plugin.TestProjects.write;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.weave.extension.api.services.filesystem.ProjectVirtualFileSystemService;
import org.mule.weave.extension.plugin.TestProjects;
import org.mule.weave.lsp.project.ProjectKind;

class ProjectVirtualFileSystemTest {

    @TempDir
    File dir;

    @Test
    void aProjectFileIsNamedByItsPathBelowTheSourceRoot() throws Exception {
        write(dir, "pom.xml", pom("lib", "dw-library"));
        File script = write(dir, "src/main/dw/a/b/C.dwl", "1");
        File outside = write(dir, "other/D.dwl", "1");
        ProjectKind kind = TestProjects.open(TestProjects.injector(), dir, null);
        kind.initialize();
        ProjectVirtualFileSystemService files = kind.project().<ProjectVirtualFileSystemService>getComponent(ProjectVirtualFileSystemService.class).get();
        // For a/b/C.dwl the name is a::b::C: folders become segments and the extension is dropped.
        assertEquals("a::b::C", files.getVirtualFile(script.toURI().toString()).resourceIdentifier().getFQNIdentifier());
        // A file outside the source roots gives null rather than an exception.
        assertNull(files.getVirtualFile(outside.toURI().toString()));
    }
}
