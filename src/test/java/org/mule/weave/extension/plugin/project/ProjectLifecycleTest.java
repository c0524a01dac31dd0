/*
 * Opens four folders, each of a different kind, through one injector and takes each kind through
 * initialize, initialized and shutdown. For each one it checks the start and stop events on the
 * dwbus bus and the simple class names of its dependency, build, metadata and sample data
 * components. A proxy DataWeaveProtocolClient records the first argument of every call as
 * MetricParams, and only the dw-library project is expected to send one. The final check uses an
 * injector with no bindings at all.
 */
package org.mule.weave.extension.plugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mule.weave.extension.plugin.TestProjects.pom;
import static org.mule.weave.extension.plugin.TestProjects.write;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.dx.platform.api.utils.eventbus.IEventBus;
import org.mule.weave.extension.api.events.ProjectStartedEvent;
import org.mule.weave.extension.api.events.ProjectStoppedEvent;
import org.mule.weave.extension.plugin.TestProjects;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient;
import org.mule.weave.lsp.extension.protocol.MetricParams;
import org.mule.weave.lsp.project.ProjectKind;

class ProjectLifecycleTest {

    @TempDir
    File dir;

    @Test
    void eachKindStartsAndStopsWithTheComponentsItsFeaturesChoose() throws Exception {
        Injector injector = TestProjects.injector();
        List<String> events = new CopyOnWriteArrayList<>();
        IEventBus dwbus = injector.getInstance(Key.get(IEventBus.class, Names.named("dwbus")));
        // Events are labelled with the name of the project's home folder, which equals the test
        // folder name.
        dwbus.subscribe(ProjectStartedEvent.class, e -> events.add("started " + e.projectMetadata().home().getName()));
        dwbus.subscribe(ProjectStoppedEvent.class, e -> events.add("stopped " + e.projectMetadata().home().getName()));
        write(dir, "lib/pom.xml", pom("lib", "dw-library"));
        write(dir, "bat/bat.yaml", "");
        write(dir, "sf/sfdx-project.json", "{}");
        new File(dir, "sf/x/dw").mkdirs();
        new File(dir, "plain").mkdirs();
        Map<String, String> expected = Map.of(
                "lib", "lib MavenDependency MavenBuild DefaultMetadataProvider MavenSampleData",
                "bat", "BAT project DefaultDependency DefaultBuilder BatMetadataProvider DefaultSampleData",
                "sf", "apex_module DefaultDependency DefaultBuilder DefaultMetadataProvider DefaultSampleData",
                "plain", "basic DefaultDependency DefaultBuilder DefaultMetadataProvider DefaultSampleData");
        List<MetricParams> metrics = new CopyOnWriteArrayList<>();
        // Every call on the proxy is stored with its first argument cast to MetricParams.
        DataWeaveProtocolClient client = (DataWeaveProtocolClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DataWeaveProtocolClient.class}, (proxy, method, args) -> metrics.add((MetricParams) args[0]));
        for (String folder : expected.keySet()) {
            ProjectKind kind = TestProjects.open(injector, new File(dir, folder), client);
            kind.initialize();
            kind.initialized();
            kind.shutdown();
            // The list is cleared after each folder, so each check sees only that folder's start
            // and stop pair, in that order.
            assertEquals(List.of("started " + folder, "stopped " + folder), events);
            events.clear();
            // Builds text such as lib MavenDependency MavenBuild DefaultMetadataProvider
            // MavenSampleData: the first module's name, then each component's class name with
            // Component removed, joined by spaces.
            assertEquals(expected.get(folder), Stream.of(kind.dependencyManager(), kind.buildManager(), kind.metadataProvider(), kind.sampleDataManager())
                    .map(c -> c.getClass().getSimpleName().replace("Component", "")).reduce(kind.structure().modules()[0].name(), (a, b) -> a + " " + b));
        }
        // Across all four kinds, only one metric notification is sent, and it comes from the
        // dw-library project.
        assertEquals(1, metrics.size());
        assertEquals("dw-library", metrics.get(0).projectKind());
        // Where no component factory is bound, a project has no weave services.
        assertEquals(List.of(), Guice.createInjector().getInstance(DefaultWeaveServiceManager.class)
                .servicesFor(TestProjects.open(injector, new File(dir, "plain"), client).project()));
    }
}
