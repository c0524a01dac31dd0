/*
 * Helpers for in-process tests. injector builds the module's injector with Maven offline and a
 * fresh local repository, and initializes the workspace lifecycles but does not start them.
 * context and open choose a folder's project kind the way the server does, without running any
 * job. write and pom create project files.
 */
package org.mule.weave.extension.plugin;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

import org.mule.dx.platform.api.Context;
import org.mule.dx.platform.api.component.WorkspaceLifecycle;
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient;
import org.mule.weave.lsp.jobs.JobManagerService;
import org.mule.weave.lsp.project.DefaultProjectMetadata;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.ProjectKindFactory;
import org.mule.weave.lsp.project.Settings;
import org.mule.weave.lsp.services.ClientLoggerFactory;
import org.mule.weave.lsp.services.WorkspaceEditService;

/** The injector as the host starts it (Maven offline, a temporary local repository), and project folders. */
public final class TestProjects {

    public static Injector injector() {
        System.setProperty("offline", "true");
        // The nanoTime suffix gives each call its own repository path under the temp directory.
        // These are JVM-wide properties, so they also apply to later tests in the same JVM.
        System.setProperty("maven.repo.local", new File(System.getProperty("java.io.tmpdir"), "repo" + System.nanoTime()).getPath());
        final Injector injector = Guice.createInjector(new DWLSPModule());
        // Only initialize is called; unlike ScenarioProjects, no lifecycle is started here.
        injector.getInstance(Key.get(new TypeLiteral<Set<WorkspaceLifecycle>>() {})).forEach(l -> l.initialize(new Context()));
        return injector;
    }

    /** The server's context for a folder; its jobs never run, so no dependency is resolved. */
    public static ProjectKindContext context(File home, DataWeaveProtocolClient client) {
        // Settings.apply(null) and ClientLoggerFactory(null) give default settings and logging.
        // The job manager's first argument discards each job it is handed.
        return new ProjectKindContext(new DefaultProjectMetadata(home, Settings.apply(null)), client,
                new ClientLoggerFactory(null), new JobManagerService(job -> {}, client), new WorkspaceEditService());
    }

    /** The folder's kind as the server picks it: the factory's kind, else the default kind. */
    public static ProjectKind open(Injector injector, File home, DataWeaveProtocolClient client) {
        final ProjectKindFactory factory = injector.getInstance(ProjectKindFactory.class);
        final ProjectKindContext context = context(home, client);
        // getOrElse takes a thunk, so the default kind is built only when createKind finds no
        // kind.
        return factory.createKind(context).getOrElse(() -> factory.createDefaultProjectKind(context));
    }

    public static File write(File root, String path, String content) throws IOException {
        final File file = new File(root, path);
        // The result of mkdirs is ignored, so an existing folder is fine. writeString replaces
        // content, which lets tests rewrite a pom to change a project.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * For example, pom("lib", "pom", "m") gives packaging pom and
     * <modules><module>m</module></modules>. With no module names the modules element is still
     * written, empty.
     */
    public static String pom(String artifactId, String packaging, String... modules) {
        String pom = "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><version>1.0</version><artifactId>" + artifactId
                + "</artifactId><packaging>" + packaging + "</packaging><modules>";
        for (String module : modules) {
            pom += "<module>" + module + "</module>";
        }
        return pom + "</modules></project>";
    }
}
