package org.mule.weave.extension.plugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mule.weave.extension.plugin.TestProjects.pom;
import static org.mule.weave.extension.plugin.TestProjects.write;

import com.google.inject.Injector;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.weave.extension.api.component.structure.WeaveModuleStructure;
import org.mule.weave.extension.plugin.TestProjects;

class ProjectStructureTest {

    static Injector injector;
    @TempDir
    File dir;

    @BeforeAll
    static void start() throws Exception {
        injector = TestProjects.injector();
    }

    /** Each module as "name roots descriptors targets", paths relative to the temporary folder. */
    String describe(String folder) {
        return Arrays.stream(TestProjects.open(injector, new File(dir, folder), null).structure().modules())
                .map(this::describe).collect(Collectors.joining("\n"));
    }

    String describe(WeaveModuleStructure m) {
        return m.name() + " " + Arrays.stream(m.roots()).map(r -> r.kind() + paths(r.sources()) + paths(r.resources()))
                .collect(Collectors.toList()) + paths(m.descriptors()) + " " + new TreeMap<>(m.targets()).entrySet().stream()
                .map(e -> e.getKey() + paths(e.getValue().toArray(new File[0]))).collect(Collectors.toList());
    }

    String paths(File[] files) {
        return Arrays.stream(files).map(f -> dir.toPath().relativize(f.toPath()).toString()).collect(Collectors.toList()).toString();
    }

    @Test
    void eachKindLaysOutItsModulesAndRoots() throws Exception {
        write(dir, "agg/pom.xml", pom("agg", "pom", "m"));
        write(dir, "agg/m/pom.xml", pom("m", "dw-library"));
        write(dir, "bat/bat.yml", "");
        write(dir, "sf/sfdx-project.json", "{}");
        write(dir, "sf/dw/a.dwl", "1");
        for (String dw : List.of("sf/a/dw", "sf/b/dw", "sf/b/c/dw")) {
            new File(dir, dw).mkdirs();
        }
        assertEquals("agg [][agg/pom.xml] []\n"
                + "m [MAIN[agg/m/src/main/dw, agg/m/src/main/java][agg/m/src/main/resources], TEST[agg/m/src/test/dwtest][agg/m/src/test/resources]]"
                + "[agg/m/pom.xml] [CLASS[agg/m/target/classes], TEST_CLASS[agg/m/target/test-classes]]", describe("agg"));
        assertEquals("BAT project [MAIN[bat][]][] []", describe("bat"));
        assertEquals("apex_module [MAIN[sf/a/dw, sf/b/dw][]][] []", describe("sf").replace("sf/b/dw, sf/a/dw", "sf/a/dw, sf/b/dw"));
        assertEquals("basic [MAIN[plain/src][]][] []", describe("plain"));
    }
}
