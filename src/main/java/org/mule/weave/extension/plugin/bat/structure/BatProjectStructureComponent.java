/*
 * Describes a BAT project as a single module, named BAT project, whose one main source root is the
 * project home itself.
 */
package org.mule.weave.extension.plugin.bat.structure;

import org.mule.weave.extension.api.component.structure.WeaveProjectStructure;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureBuilder;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.api.component.structure.WeaveRootKind;
import org.mule.weave.extension.api.project.ProjectMetadata;

public class BatProjectStructureComponent implements WeaveProjectStructureComponent {

    @Override
    public WeaveProjectStructure structure(ProjectMetadata metadata) {
        // A new builder per call, so each call yields an independent structure.
        final WeaveProjectStructureBuilder projectStructureBuilder = WeaveProjectStructure.builder();
        WeaveProjectStructureBuilder.ModuleStructureBuilder moduleStructureBuilder = projectStructureBuilder.addModule();
        moduleStructureBuilder.withName("BAT project");
        // Unlike the default structure, no src subdirectory is appended; the home directory is the
        // root.
        moduleStructureBuilder.addRoot().withKind(WeaveRootKind.MAIN).addSource(metadata.home());
        return projectStructureBuilder.build();
    }
}
