package org.mule.weave.extension.api.component.structure;

import java.io.File;

public record WeaveRootStructure(WeaveRootKind kind, File[] sources, File[] resources) {

    /**
     * The first source folder, or null when the root has none.
     */
    public File defaultSourceFolder() {
        return sources.length > 0 ? sources[0] : null;
    }
}
