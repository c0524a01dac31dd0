/*
 * Runs Maven goals against one POM as background jobs. injectContext must be called before build
 * or buildWithTests, because it supplies the logger and job manager that executeGoals uses; until
 * then both fields are null. build runs clean and compile, and buildWithTests runs clean and
 * test-compile. Each run goes through the job manager with stdout redirected to the client logger,
 * and the Maven result is logged.
 */
package org.mule.weave.extension.plugin.maven.builder;

import java.io.File;
import java.util.Arrays;

import org.mule.dx.platform.api.maven.Maven;
import org.mule.dx.platform.api.maven.MavenExecutionResult;
import org.mule.weave.extension.api.component.builder.WeaveBuildComponent;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.jobs.JobManagerService;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.services.ClientLogger;
import org.mule.weave.lsp.utils.LoggerOutputStream;

public class MavenBuildComponent implements WeaveBuildComponent, ProjectKindContextAware {

    private final Maven mavenRunner;
    private final File pom;
    private ClientLogger loggerService;
    private JobManagerService jobManagerService;

    public MavenBuildComponent(Maven mavenRunner, File pom) {
        this.mavenRunner = mavenRunner;
        this.pom = pom;
    }

    @Override
    public void build() {
        executeGoals("clean", "compile");
    }

    @Override
    public void buildWithTests() {
        executeGoals("clean", "test-compile");
    }

    private void executeGoals(String... goals) {
        // Used only in the job's title and description, so clean and compile give "[Maven Task]
        // clean,compile".
        String tasks = String.join(",", goals);

        this.jobManagerService.execute((cancelable) -> {
            // Redirects stdout so Maven's console output reaches the client logger; the task
            // returns null because the job yields no value.
            return LoggerOutputStream.interceptStdOut(loggerService, () -> {
                MavenExecutionResult executionResult = mavenRunner.executeWithPom(this.pom.toPath(), Arrays.asList(goals));
                loggerService.logInfo("Maven execution result: " + executionResult);
                return null;
            });
        }, "[Maven Task] " + tasks, "Executing maven tasks: " + tasks);
    }

    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        this.loggerService = context.loggerFactory().createLogger(MavenBuildComponent.class);
        this.jobManagerService = context.jobManagerService();
    }
}
