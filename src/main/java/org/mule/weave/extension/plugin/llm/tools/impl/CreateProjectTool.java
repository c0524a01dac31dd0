/*
 * Creates a new DataWeave project with DefaultProjectCreator from a project name, an optional
 * group id and an optional parent path. The artifact id is derived from the name, the version is
 * fixed at "1.0.0", and the path defaults to dw-projects under the user's home directory. Any
 * exception during creation is reported as a failed response.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolConfirmation;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.project.commands.DefaultProjectCreator;
import org.mule.weave.lsp.project.commands.ProjectCreationInfo;

public class CreateProjectTool implements LLMTool {

    public static final String DATAWEAVE_CREATE_PROJECT = "dataweave-create-project";

    private static String getHome() {
        return System.getProperty("user.home");
    }

    private static String toValidArtifactID(String projectName) {
        // Upper-cases the name and replaces each whitespace character separately; for example, "My
        // project" becomes "MY--PROJECT".
        return projectName.toUpperCase().replaceAll("\\s", "-");
    }

    @Override
    public String name() {
        return DATAWEAVE_CREATE_PROJECT;
    }

    @Override
    public LLMToolDescription actionDescription() {
        return new LLMToolDescription(Optional.of("Creating DataWeave project..."), Optional.of(new LLMToolConfirmation("Do you want to create the dataweave project?", "This tool will create the dataweave project.")));
    }

    @Override
    public LLMToolResponse execute(LLMToolParams params) {
        LLMToolResponse callToolResult;
        String projectName = params.stringParam(ToolParams.PROJECT_NAME);
        String artifactName = toValidArtifactID(projectName);
        // Without a group id, "My project" gives "weave.MY-PROJECT".
        String groupId = params.getStringParam(ToolParams.GROUP_ID_PARAM).orElse("weave." + artifactName);
        // The value is later passed to Paths.get as a file-system path, not parsed as a URL.
        String path = params.getStringParam(ToolParams.URL_PARAM).orElseGet(() -> {
            String userHome = getHome();
            File file = new File(userHome, "dw-projects");
            return file.getAbsolutePath();
        });
        try {
            // Paths.get is called inside the try, so an invalid path string is also reported as a
            // failed response.
            ProjectCreationInfo projectInfo = new ProjectCreationInfo(groupId, artifactName, "1.0.0", projectName, Paths.get(path),
                    true, true);
            Path projectPath = new DefaultProjectCreator().create(projectInfo);
            callToolResult = new LLMToolResponseBuilder()
                    .withMessage("Project created at: " + projectPath)
                    .withSuccess(true).build();
        } catch (Exception e) {
            String message = e.getMessage();
            callToolResult = new LLMToolResponseBuilder()
                    .withMessage("Unable to create project: " + message)
                    .withSuccess(false).build();
        }
        return callToolResult;
    }
}
