package org.mule.weave.extension.api.component.structure;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A module: its roots, its descriptor files (such as a pom) and its output folders by kind.
 */
public record WeaveModuleStructure(String name, WeaveRootStructure[] roots, File[] descriptors,
                                   Map<WeaveTargetKind, List<File>> targets) {
}
