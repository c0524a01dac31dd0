/*
 * Checks which project kind each folder in a temporary workspace gets, and that opening a folder
 * again returns the same ProjectKind. Folders are built with the TestProjects helpers and opened
 * through one shared injector with a null client.
 */
package org.mule.weave.extension.plugin.project;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.weave.extension.plugin.TestProjects.pom;
import static org.mule.weave.extension.plugin.TestProjects.write;

import com.google.inject.Injector;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.weave.extension.api.project.Nature;
import org.mule.weave.extension.plugin.TestProjects;
import org.mule.weave.extension.plugin.maven.project.MavenProjectInitializer;
import org.mule.weave.lsp.project.ProjectKind;

class ProjectDiscoveryTest {

    Injector injector = TestProjects.injector();
    @TempDir
    File dir;

    ProjectKind open(String folder) {
        return TestProjects.open(injector, new File(dir, folder), null);
    }

    @Test
    void eachFolderGetsTheKindOfTheFirstInitializerThatSupportsIt() throws Exception {
        write(dir, "lib/pom.xml", pom("lib", "dw-library"));
        // An aggregator with packaging pom and one dw-library module m is expected to be a
        // dw-library project.
        write(dir, "agg/pom.xml", pom("agg", "pom", "m"));
        write(dir, "agg/m/pom.xml", pom("m", "dw-library"));
        write(dir, "jar/pom.xml", pom("jar", "jar"));
        write(dir, "jar/src/a.dwl", "1");
        // lib, bat and sf each get both marker files; sf loses bat.yaml below. lib still counts as
        // dw-library and sf as salesforce, showing the pom is checked before the bat marker, and
        // the bat marker before the Salesforce one.
        for (String folder : new String[] {"lib", "bat", "sf"}) {
            write(dir, folder + "/bat.yaml", "");
            write(dir, folder + "/sfdx-project.json", "{}");
            write(dir, folder + "/src/a.dwl", "1");
        }
        // The .yml spelling of the bat file also marks a bat project.
        write(dir, "yml/bat.yml", "");
        new File(dir, "sf/bat.yaml").delete();
        write(dir, "plain/src/a.txt", "");
        Map<String, String> expected = Map.of("lib", "dw-library", "agg", "dw-library", "bat", "bat", "yml", "bat",
                "sf", "salesforce", "jar", "spell", "plain", "default");
        expected.forEach((folder, kind) -> assertTrue(open(folder).toString().contains("projectKindName='" + kind + "'"), folder));

        ProjectKind lib = open("lib");
        assertTrue(lib.project().hasNature(Nature.DW_NATURE_PROJECT) && lib.project().hasNature(MavenProjectInitializer.MAVEN_NATURE));
        // Opening the same folder again returns the cached kind, for both a Maven project and a
        // plain default one.
        assertSame(lib, open("lib"));
        assertSame(open("plain"), open("plain"));
    }

    @Test
    void aPomThatCannotBeReadFailsWithTheMavenInitializersMessage() throws Exception {
        // A cut-off pom makes the Maven initializer fail with an IllegalArgumentException whose
        // message starts with the pom's path.
        File pom = write(dir, "bad/pom.xml", "<project>");
        Exception e = assertThrows(IllegalArgumentException.class, () -> open("bad"));
        assertTrue(e.getMessage().startsWith("Project has a pom file but there was an error while loading POM model from file: '" + pom), e::getMessage);
    }
}
