/*
 * Describes a project as one module, named basic, with a single main source root at the src folder
 * under the project home.
 */
package org.mule.weave.extension.plugin.common;

import java.io.File;

import org.mule.weave.extension.api.component.structure.WeaveProjectStructure;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureBuilder;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.api.component.structure.WeaveRootKind;
import org.mule.weave.extension.api.project.ProjectMetadata;

public class DefaultProjectStructureComponent implements WeaveProjectStructureComponent {

    @Override
    public WeaveProjectStructure structure(ProjectMetadata metadata) {
        // A new builder per call, so each call yields an independent structure.
        final WeaveProjectStructureBuilder projectStructureBuilder = WeaveProjectStructure.builder();
        WeaveProjectStructureBuilder.ModuleStructureBuilder moduleStructureBuilder = projectStructureBuilder.addModule();
        moduleStructureBuilder.withName("basic");
        // For home /work/app the source root is /work/app/src; this code does not check that the
        // folder exists.
        moduleStructureBuilder.addRoot().withKind(WeaveRootKind.MAIN).addSource(new File(metadata.home(), "src"));
        return projectStructureBuilder.build();
    }
}
