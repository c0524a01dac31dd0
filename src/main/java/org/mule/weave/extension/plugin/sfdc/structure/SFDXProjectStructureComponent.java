package org.mule.weave.extension.plugin.sfdc.structure;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.weave.extension.api.component.structure.WeaveProjectStructure;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureBuilder;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructureComponent;
import org.mule.weave.extension.api.component.structure.WeaveRootKind;
import org.mule.weave.extension.api.project.ProjectMetadata;

public class SFDXProjectStructureComponent implements WeaveProjectStructureComponent {
  @Override
  public WeaveProjectStructure structure(ProjectMetadata metadata) {
    WeaveProjectStructureBuilder builder = WeaveProjectStructure.builder();
    File home = metadata.home();
    File[] listFiles = home.listFiles();
    // listFiles returns null when home is not a readable directory, which leaves the structure
    // empty.
    if (listFiles != null) {
      List<File> dw = Arrays.stream(listFiles)
              .flatMap(l -> {
                // Only the name is tested, so a plain file called "dw" also matches. listFiles
                // returns null for children that are files, and those are skipped.
                File[] dws = l.listFiles(pathname -> pathname.getName().equals("dw"));
                if (dws != null) {
                  return Arrays.stream(dws);
                } else {
                  return Stream.empty();
                }
              })
              .collect(Collectors.toList());
      // No module is added without at least one source.
      if (!dw.isEmpty()) {
        WeaveProjectStructureBuilder.ModuleStructureBuilder moduleStructureBuilder = builder.addModule();
        moduleStructureBuilder.withName("apex_module");
        WeaveProjectStructureBuilder.RootStructureBuilder rootStructureBuilder = moduleStructureBuilder.addRoot();
        rootStructureBuilder.withKind(WeaveRootKind.MAIN);
        // Each matched dw folder is added to the same MAIN root, in listing order.
        for (File file : dw) {
          rootStructureBuilder.addSource(file);
        }
      }
    }
    return builder.build();
  }
}
