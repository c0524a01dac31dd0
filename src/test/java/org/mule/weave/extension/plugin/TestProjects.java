package org.mule.weave.extension.plugin;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.mule.dx.platform.api.Context;
import org.mule.dx.platform.api.component.WorkspaceLifecycle;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient;
import org.mule.weave.lsp.extension.protocol.MetricParams;
import org.mule.weave.lsp.extension.protocol.OpenWindowsParams;
import org.mule.weave.lsp.extension.protocol.PreviewResult;
import org.mule.weave.lsp.jobs.JobManagerService;
import org.mule.weave.lsp.project.DefaultProjectMetadata;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.ProjectKindFactory;
import org.mule.weave.lsp.project.Settings;
import org.mule.weave.lsp.services.ClientLoggerFactory;
import org.mule.weave.lsp.services.WorkspaceEditService;

/** The injector as the host makes it (Maven offline, local repository in a temporary folder) and project folders. */
public final class TestProjects {

    public static Injector injector() throws IOException {
        System.setProperty("offline", "true");
        System.setProperty("maven.repo.local", Files.createTempDirectory("repo").toString());
        final Injector injector = Guice.createInjector(new DWLSPModule());
        injector.getInstance(Key.get(new TypeLiteral<Set<WorkspaceLifecycle>>() {})).forEach(l -> l.initialize(new Context()));
        return injector;
    }

    /** The server's context for a folder; its jobs never run, so no dependency is resolved. */
    public static ProjectKindContext context(File home, DataWeaveProtocolClient client) {
        return new ProjectKindContext(new DefaultProjectMetadata(home, Settings.apply(null)), client,
                new ClientLoggerFactory(null), new JobManagerService(job -> {}, client), new WorkspaceEditService());
    }

    /** The folder's kind as the server picks it: the factory's kind, else the default kind. */
    public static ProjectKind open(Injector injector, File home, DataWeaveProtocolClient client) {
        final ProjectKindFactory factory = injector.getInstance(ProjectKindFactory.class);
        final ProjectKindContext context = context(home, client);
        final scala.Option<ProjectKind> kind = factory.createKind(context);
        return kind.isDefined() ? kind.get() : factory.createDefaultProjectKind(context);
    }

    /** The IDE side of the protocol; keeps the metrics it receives. */
    public static class Client implements DataWeaveProtocolClient {
        public final List<MetricParams> metrics = new CopyOnWriteArrayList<>();

        public void openWindow(OpenWindowsParams params) {
        }

        public void showPreviewResult(PreviewResult result) {
        }

        public void metric(MetricParams params) {
            metrics.add(params);
        }
    }

    public static File write(File root, String path, String content) throws IOException {
        final File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    public static String pom(String artifactId, String packaging, String... modules) {
        return "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>" + artifactId
                + "</artifactId><version>1.0</version><packaging>" + packaging + "</packaging><modules>"
                + Arrays.stream(modules).map(m -> "<module>" + m + "</module>").collect(Collectors.joining()) + "</modules></project>";
    }
}
