/*
 * Tests sample-data scenarios and the metadata derived from them, on projects built by
 * ScenarioProjects. The scenario test checks folder lookup, scenario listing and input resolution.
 * It then checks that a plain folder gets its samples folder when asked for it. The metadata test
 * shows results stay cached for a script until a watched-file change names a file under the
 * scenario or a folder that holds it. Each host is closed in finally, so it is shut down even when
 * an assertion fails.
 */
package org.mule.weave.extension.plugin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.weave.extension.plugin.ScenarioProjects.SAMPLES;
import static org.mule.weave.extension.plugin.ScenarioProjects.SCRIPT;
import static org.mule.weave.extension.plugin.ScenarioProjects.uri;
import static org.mule.weave.extension.plugin.ScenarioProjects.write;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.weave.extension.api.component.metadata.WeaveMetadataProviderComponent;
import org.mule.weave.extension.api.filesystem.VirtualFile;
import org.mule.weave.extension.api.metadata.ContextMetadata;
import org.mule.weave.extension.api.services.filesystem.ProjectVirtualFileSystemService;
import org.mule.weave.extension.api.services.metadata.WeaveSampleBasedMetadataProviderService;
import org.mule.weave.extension.api.services.sample.WeaveSampleDataResourcesService;
import org.mule.weave.extension.api.services.sample.WeaveSampleDataResourcesService.SampleInput;
import org.mule.weave.extension.plugin.ScenarioProjects;
import org.mule.weave.extension.plugin.common.DefaultMetadataProviderComponent;

class SampleDataAndMetadataTest {

    @TempDir
    Path dir;

    @Test
    void scenariosOfAScriptAndTheirInputs() throws Exception {
        ScenarioProjects host = new ScenarioProjects(ScenarioProjects.project(dir));
        try {
            WeaveSampleDataResourcesService samples = host.kind.project().getComponent(WeaveSampleDataResourcesService.class).get();
            String script = uri(dir.resolve(SCRIPT));
            Path scenario = dir.resolve(SAMPLES + "/default");

            // The sample data folder is the parent of the scenario folders, here SAMPLES.
            assertEquals(scenario.getParent().toFile(), samples.getSampleDataFolder(script));
            assertEquals(List.of("default"), samples.listScenarios(script));
            // Each file under inputs becomes one SampleInput of its uri and its name without the
            // extension: payload.json gives "payload".
            assertEquals(Optional.of(List.of(new SampleInput(uri(scenario.resolve("inputs/payload.json")), "payload"))),
                    samples.getInputSamples(script, "default"));
            // Unlike the input names, this lookup takes the file name with its extension.
            assertEquals(scenario.resolve("inputs/payload.json").toFile(), samples.getInputSampleData(script, "default", "payload.json"));
            // An unknown scenario gives an empty Optional rather than an exception.
            assertEquals(Optional.empty(), samples.getInputSamples(script, "unknown"));
        } finally {
            host.close();
        }
        // A plain folder's samples folder is made with the script's folder.
        Path plain = dir.resolve("plain");
        write(plain.resolve("src/main.dwl"), "{}");
        ScenarioProjects other = new ScenarioProjects(plain, false);
        try {
            File folder = other.kind.project().getComponent(WeaveSampleDataResourcesService.class).get().getSampleDataFolder(uri(plain.resolve("src/main.dwl")));
            // For plain/src/main.dwl the folder is plain/samples/main, named after the script
            // without its extension. The call creates it.
            assertEquals(plain.resolve("samples/main").toFile(), folder);
            assertTrue(folder.isDirectory());
        } finally {
            other.close();
        }
    }

    @Test
    void metadataFromTheActiveScenarioIsCachedUntilAFileUnderItChanges() throws Exception {
        ScenarioProjects host = new ScenarioProjects(ScenarioProjects.project(dir));
        try {
            VirtualFile script = host.kind.project().getComponent(ProjectVirtualFileSystemService.class).get()
                    .getVirtualFile(uri(dir.resolve(SCRIPT)));
            WeaveSampleBasedMetadataProviderService service = host.kind.project().getComponent(WeaveSampleBasedMetadataProviderService.class).get();
            WeaveMetadataProviderComponent component = host.kind.metadataProvider();
            assertInstanceOf(DefaultMetadataProviderComponent.class, component);

            assertTypes(service.metadata(script), "{ user: String, age: Number }", "{ name: String }");
            Path payload = dir.resolve(SAMPLES + "/default/inputs/payload.json");
            // The sample changes on disk, but no event is sent, so the cached types are still
            // returned.
            write(payload, "{\"user\": \"ann\", \"tags\": [true]}");
            assertTypes(component.metadata(script), "{ user: String, age: Number }", "{ name: String }");

            // The Changed event on payload.json drops the cache. The types are then inferred from
            // the new sample: "ann" gives String, and [true] gives Array<Boolean>.
            changed(host, payload);
            assertTypes(component.metadata(script), "{ user: String, tags: Array<Boolean> }", "{ name: String }");

            // A change of a folder that holds the scenario drops it as well.
            write(payload, "{\"id\": 1}");
            // The scenario's out.json supplies the output type, so [1] yields Array<Number>.
            write(dir.resolve(SAMPLES + "/default/out.json"), "[1]");
            // The event names the SAMPLES folder, not a file, yet both the input and output types
            // are refreshed.
            changed(host, dir.resolve(SAMPLES));
            assertTypes(component.metadata(script), "{ id: Number }", "Array<Number>");
        } finally {
            host.close();
        }
    }

    @Test
    void batProjectHasNoMetadata() throws Exception {
        // A bat.yaml at the root makes this a BAT project, and its provider gives an empty
        // Optional.
        write(dir.resolve("bat.yaml"), "suite: checks\n");
        write(dir.resolve("main.dwl"), "{ a: 1 }");
        ScenarioProjects host = new ScenarioProjects(dir, false);
        try {
            VirtualFile script = host.kind.project().getComponent(ProjectVirtualFileSystemService.class).get()
                    .getVirtualFile(uri(dir.resolve("main.dwl")));
            assertEquals(Optional.empty(), host.kind.metadataProvider().metadata(script));
        } finally {
            host.close();
        }
    }

    /**
     * Sends one Changed event for the path, as a client's file watcher would.
     */
    private static void changed(ScenarioProjects host, Path path) {
        host.server.getWorkspaceService().didChangeWatchedFiles(
                new DidChangeWatchedFilesParams(List.of(new FileEvent(uri(path), FileChangeType.Changed))));
    }

    /**
     * Types are compared in their printed form. metadata.get() throws NoSuchElementException when
     * no metadata was produced.
     */
    private static void assertTypes(Optional<ContextMetadata> metadata, String payload, String output) {
        assertEquals(payload, String.valueOf(metadata.get().input().inputs().get("payload")));
        assertEquals(output, String.valueOf(metadata.get().output()));
    }
}
