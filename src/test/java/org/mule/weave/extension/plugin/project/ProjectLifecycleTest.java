package org.mule.weave.extension.plugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mule.weave.extension.plugin.TestProjects.pom;
import static org.mule.weave.extension.plugin.TestProjects.write;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.events.ProjectStartedEvent;
import org.mule.weave.extension.api.events.ProjectStoppedEvent;
import org.mule.weave.extension.plugin.TestProjects;
import org.mule.weave.lsp.project.ProjectKind;

class ProjectLifecycleTest {

    @TempDir
    File dir;

    @Test
    void eachKindStartsAndStopsWithTheComponentsItsFeaturesChoose() throws Exception {
        Injector injector = TestProjects.injector();
        List<String> events = new CopyOnWriteArrayList<>();
        IEventBus dwbus = injector.getInstance(Key.get(IEventBus.class, Names.named("dwbus")));
        dwbus.subscribe(ProjectStartedEvent.class, e -> events.add("started " + e.projectMetadata().home().getName()));
        dwbus.subscribe(ProjectStoppedEvent.class, e -> events.add("stopped " + e.projectMetadata().home().getName()));
        write(dir, "lib/pom.xml", pom("lib", "dw-library"));
        write(dir, "bat/bat.yaml", "");
        write(dir, "sf/sfdx-project.json", "{}");
        new File(dir, "sf/x/dw").mkdirs();
        new File(dir, "plain").mkdirs();
        Map<String, String> expected = Map.of(
                "lib", "lib MavenDependencyComponent MavenBuildComponent DefaultMetadataProviderComponent MavenSampleDataComponent",
                "bat", "BAT project DefaultDependencyComponent DefaultBuilderComponent BatMetadataProviderComponent DefaultSampleDataComponent",
                "sf", "apex_module DefaultDependencyComponent DefaultBuilderComponent DefaultMetadataProviderComponent DefaultSampleDataComponent",
                "plain", "basic DefaultDependencyComponent DefaultBuilderComponent DefaultMetadataProviderComponent DefaultSampleDataComponent");
        TestProjects.Client client = new TestProjects.Client();
        for (String folder : List.of("lib", "plain", "bat", "sf")) {
            ProjectKind kind = TestProjects.open(injector, new File(dir, folder), client);
            kind.initialize();
            kind.initialized();
            kind.shutdown();
            assertEquals(expected.get(folder), kind.structure().modules()[0].name() + " " + kind.dependencyManager().getClass().getSimpleName()
                    + " " + kind.buildManager().getClass().getSimpleName() + " " + kind.metadataProvider().getClass().getSimpleName()
                    + " " + kind.sampleDataManager().getClass().getSimpleName());
        }
        assertEquals(List.of("started lib", "stopped lib", "started plain", "stopped plain", "started bat", "stopped bat", "started sf", "stopped sf"), events);
        assertEquals(1, client.metrics.size());
        assertEquals("dw-library", client.metrics.get(0).projectKind());
    }
}
