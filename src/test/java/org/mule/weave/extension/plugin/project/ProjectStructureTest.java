/*
 * Checks how each kind of project folder is split into modules. The folders are a Maven aggregator
 * with a library child, a folder holding bat.yml, a folder holding sfdx-project.json with several
 * dw folders, and a folder nothing was written to. describe turns each opened structure into one
 * line per module, so a single assertEquals covers names, roots, descriptors and targets together.
 */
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.weave.extension.plugin.TestProjects;

class ProjectStructureTest {

    Injector injector = TestProjects.injector();
    @TempDir
    File dir;

    /** Each module: name, roots with sources and resources, descriptors, targets; paths below the temporary folder. */
    String describe(String folder) {
        // The TreeMap sorts the targets by key, so CLASS always prints before TEST_CLASS whatever
        // order the map has. The final replace strips the temporary folder, so paths compare as
        // relative text such as "agg/m/pom.xml".
        return Arrays.stream(TestProjects.open(injector, new File(dir, folder), null).structure().modules())
                .map(m -> m.name() + Arrays.stream(m.roots()).map(r -> " " + r.kind() + Arrays.toString(r.sources()) + Arrays.toString(r.resources()))
                        .collect(Collectors.joining()) + " " + Arrays.toString(m.descriptors()) + " " + new TreeMap<>(m.targets()))
                .collect(Collectors.joining("\n")).replace(dir.getPath() + File.separator, "");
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
        // The aggregator, packaged as "pom", gets no roots and only its own pom as descriptor. Its
        // dw-library child gets main roots dw and java, a dwtest test root, and class and
        // test-class targets.
        assertEquals("agg [agg/pom.xml] {}\nm MAIN[agg/m/src/main/dw, agg/m/src/main/java][agg/m/src/main/resources]"
                + " TEST[agg/m/src/test/dwtest][agg/m/src/test/resources] [agg/m/pom.xml]"
                + " {CLASS=[agg/m/target/classes], TEST_CLASS=[agg/m/target/test-classes]}", describe("agg"));
        // A BAT folder is one module whose single main root is the folder itself, with no
        // descriptor.
        assertEquals("BAT project MAIN[bat][] [] {}", describe("bat"));
        // The replace fixes the order of the two roots, which the structure does not guarantee.
        // Only sf/a/dw and sf/b/dw become roots: not sf/dw, although it holds a.dwl, and not the
        // nested sf/b/c/dw.
        assertEquals("apex_module MAIN[sf/a/dw, sf/b/dw][] [] {}", describe("sf").replace("sf/b/dw, sf/a/dw", "sf/a/dw, sf/b/dw"));
        // A folder that was never created still opens as a basic project with a src root.
        assertEquals("basic MAIN[plain/src][] [] {}", describe("plain"));
    }
}
