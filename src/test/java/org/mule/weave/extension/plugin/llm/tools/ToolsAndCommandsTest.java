/*
 * Exercises the LLM tools through the protocol service, and the preview and sample commands
 * through workspace/executeCommand. Each test runs on a fresh ScenarioProjects host over the
 * sample dw-library project. Each test checks a success path and the failure message or refusal
 * for bad input; some also check what the recording client was sent.
 */
package org.mule.weave.extension.plugin.llm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.weave.extension.plugin.ScenarioProjects.SAMPLES;
import static org.mule.weave.extension.plugin.ScenarioProjects.SCRIPT;
import static org.mule.weave.extension.plugin.ScenarioProjects.uri;

import com.google.inject.Guice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.weave.extension.api.extension.command.WeaveCreateInputSampleCommandFactory;
import org.mule.weave.extension.api.extension.command.WeaveRunPreviewCommandFactory;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.plugin.DWLSPModule;
import org.mule.weave.extension.plugin.ScenarioProjects;
import org.mule.weave.extension.plugin.maven.project.MavenProjectInitializer;
import org.mule.weave.lsp.extension.protocol.ExecuteToolResult;
import org.mule.weave.lsp.extension.protocol.OpenWindowsParams;
import org.mule.weave.lsp.extension.protocol.PreviewResult;
import org.mule.weave.lsp.project.DefaultProjectMetadata;
import org.mule.weave.lsp.project.Settings;

class ToolsAndCommandsTest {

    @TempDir
    Path dir;
    ScenarioProjects host;
    String script;

    @BeforeEach
    void start() throws Exception {
        // A new project in the per-test temp folder and a new host per test, so files written by
        // one test never reach another.
        host = new ScenarioProjects(ScenarioProjects.project(dir.resolve("project")));
        script = uri(dir.resolve("project").resolve(SCRIPT));
    }

    @AfterEach
    void stop() throws Exception {
        // Shuts the server down and stops the lifecycles started by the host's constructor.
        host.close();
    }

    @Test
    void runScriptToolRunsOnTheActiveScenario() throws Exception {
        // The content argument is run instead of the script file, against the default scenario's
        // payload (user "ann"). The result is pretty-printed JSON with two-space indents.
        ExecuteToolResult run = host.tool("dataweave-run-script-tool", Map.of("url", script, "content", "{ who: payload.user }"));
        assertTrue(run.success());
        assertEquals("{\n  \"who\": \"ann\"\n}", run.messages()[0]);

        // The incomplete object is a syntax error. The failure message echoes the submitted
        // content before the error detail.
        ExecuteToolResult failed = host.tool("dataweave-run-script-tool", Map.of("url", script, "content", "{ who: }"));
        assertFalse(failed.success());
        assertTrue(failed.messages()[0].startsWith("The script: { who: }\n Failed with :\n"), failed.messages()[0]);

        // A separate injector whose workspace was never initialized, so no project owns the URL
        // and the tool answers with a plain unsuccessful response.
        LLMToolResponse nowhere = Guice.createInjector(new DWLSPModule()).getInstance(LLMToolManager.class)
                .execute(Map.of("url", "file:///nowhere/a.dwl", "content", "1"), "dataweave-run-script-tool");
        assertEquals(new LLMToolResponse(List.of("The file :`file:///nowhere/a.dwl` doesn't belong to any project"), false), nowhere);
    }

    @Test
    void previewCommandSendsTheResultToTheClient() throws Exception {
        WeaveRunPreviewCommandFactory factory = host.injector.getInstance(WeaveRunPreviewCommandFactory.class);
        // The command result is returned to the caller and also pushed to the client through
        // showPreviewResult; both are compared below.
        PreviewResult result = (PreviewResult) host.run(factory.create(script, true));
        assertTrue(result.success());
        assertEquals("{\n  \"name\": \"ann\"\n}", result.content());
        assertEquals(result, host.lastSent("showPreviewResult"));

        // The uri is checked when the command is created, not when it runs, and a null raises
        // NullPointerException with this message.
        assertEquals("RunPreviewCommand 'uri' must not be null.", assertThrows(NullPointerException.class, () -> factory.create(null, true)).getMessage());
    }

    @Test
    void sampleDataToolWritesIntoThePlaygroundScenario() throws Exception {
        // The sample goes to the playground scenario rather than default, with .json added to the
        // name: vars becomes playground/inputs/vars.json.
        assertTrue(host.tool("dataweave-create-sample-data", Map.of("url", script, "name", "vars", "content", "{\"a\": 1}")).success());
        assertEquals("{\"a\": 1}", Files.readString(dir.resolve("project").resolve(SAMPLES + "/playground/inputs/vars.json")));

        // ../../escaped.json would resolve outside the inputs folder, so it is refused and, as
        // checked next, nothing is written there.
        ExecuteToolResult refused = host.tool("dataweave-create-sample-data", Map.of("url", script, "name", "../../escaped", "content", "{}"));
        assertEquals("Invalid sample file name: `../../escaped.json`. It must be located inside the inputs folder.", refused.messages()[0]);
        assertFalse(Files.exists(dir.resolve("project").resolve(SAMPLES + "/escaped.json")));
    }

    @Test
    void createInputSampleCommandCreatesTheInputFile() throws Exception {
        WeaveCreateInputSampleCommandFactory factory = host.injector.getInstance(WeaveCreateInputSampleCommandFactory.class);
        // Creates scenario second with its input file. The two NullPointerException checks show
        // the first two arguments are required, while the last two may be null at creation.
        host.run(factory.create("main", "second", script, "vars", "vars.json"));
        assertTrue(Files.isRegularFile(dir.resolve("project").resolve(SAMPLES + "/second/inputs/vars.json")));

        assertEquals("CreateInputSampleCommand 'nameIdentifier' must not be null.",
                assertThrows(NullPointerException.class, () -> factory.create(null, "second", script, null, null)).getMessage());
        assertEquals("CreateInputSampleCommand 'nameOfScenario' must not be null.",
                assertThrows(NullPointerException.class, () -> factory.create("main", null, script, null, null)).getMessage());
    }

    @Test
    void createProjectToolMakesALibraryUnderTheUsersHome() throws Exception {
        String home = System.getProperty("user.home");
        // user.home is JVM-wide, so it is pointed at the temp folder only around the call and
        // restored in finally even when the tool fails.
        System.setProperty("user.home", dir.resolve("home").toString());
        try {
            assertTrue(host.tool("dataweave-create-project", Map.of("projectName", "My lib")).success());
        } finally {
            System.setProperty("user.home", home);
        }
        // As this case shows, the name "My lib" becomes the folder MY-LIB under dw-projects.
        Path created = dir.resolve("home/dw-projects/MY-LIB");
        // The Maven initializer accepting the folder shows that the tool wrote a Maven project
        // there.
        assertTrue(host.injector.getInstance(MavenProjectInitializer.class).supports(new DefaultProjectMetadata(created.toFile(), Settings.apply(null))));
    }

    @Test
    void openProjectAndDocumentationToolsAndFailures() throws Exception {
        String project = uri(dir.resolve("project"));
        // A successful open sends openWindow with the project URL and false.
        assertTrue(host.tool("dataweave-open-project", Map.of("url", project)).success());
        assertEquals(new OpenWindowsParams(project, false), host.lastSent("openWindow"));
        ExecuteToolResult malformed = host.tool("dataweave-open-project", Map.of("url", "file:// bad"));
        assertEquals("Error while opening project: Illegal character in authority at index 7: file:// bad", malformed.messages()[0]);

        // Each parameter becomes a table row of name, type and text, and the example code appears
        // between ---- delimiters in the generated doc comment.
        ExecuteToolResult doc = host.tool("dataweave-create-documentation", Map.of("documentation", "Adds one.",
                "parameters", List.of(Map.of("name", "a", "typeExpression", "String", "documentation", "The first"),
                        Map.of("name", "b", "typeExpression", "Number", "documentation", "The second")),
                "example", Map.of("code", "add(1)", "output", "2", "documentation", "Adding to one")));
        assertTrue(doc.messages()[0].startsWith("/**\n* Adds one.\n"), doc.messages()[0]);
        assertTrue(doc.messages()[0].contains("* | a | String | The first\n* | b | Number | The second\n"), doc.messages()[0]);
        assertTrue(doc.messages()[0].contains("* ----\n* add(1)\n"));

        // Leaving out example fails the tool with an internal error that names the missing
        // parameter.
        ExecuteToolResult noExample = host.tool("dataweave-create-documentation", Map.of("documentation", "Adds one."));
        assertFalse(noExample.success());
        assertEquals(List.of("Internal error while executing tool: `dataweave-create-documentation` with error : 'example' parameter is required."),
                List.of(noExample.messages()));
        ExecuteToolResult unknown = host.tool("dataweave-nope", Map.of());
        // An unknown tool name gets a single message and an unsuccessful result rather than an
        // exception.
        assertEquals(List.of("Unable to find tool with name: `dataweave-nope`"), List.of(unknown.messages()));
        assertFalse(unknown.success());
    }
}
