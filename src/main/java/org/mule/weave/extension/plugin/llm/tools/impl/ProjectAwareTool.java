/*
 * Base for tools that act on a single workspace project. The final execute method turns the url
 * parameter into a file-system path and picks the first project kind whose location equals that
 * path exactly. It then hands that project kind to the subclass's execute(ProjectKind, params). An
 * unmatched url or a syntax error in the url returns a failed response, and the subclass is never
 * called in those cases.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

public abstract class ProjectAwareTool implements LLMTool {
    private final WorkspaceServiceManager workspaceServiceManager;

    public ProjectAwareTool(WorkspaceServiceManager workspaceServiceManager) {
        this.workspaceServiceManager = workspaceServiceManager;
    }

    public WorkspaceServiceManager getWorkspaceServiceManager() {
        return workspaceServiceManager;
    }

    /**
     * Declared final so that every subclass goes through the same project lookup before its own
     * logic runs.
     */
    @Override
    public final LLMToolResponse execute(LLMToolParams params) {
        ProjectKind[] projectKinds = getWorkspaceServiceManager().projectKinds();
        String urlString = params.stringParam(ToolParams.URL_PARAM);
        try {
            URI url = new URI(urlString);
            Path projectPath = Path.of(url);
            // Matching uses exact Path equality, so a url pointing at a file inside the project
            // does not match. If several kinds share a location, the first one in array order is
            // used.
            Optional<ProjectKind> first = Arrays.stream(projectKinds)
                    .filter(pk -> Path.of(pk.project().getLocation()).equals(projectPath))
                    .findFirst();
            if (first.isPresent()) {
                ProjectKind projectKind = first.get();
                return execute(projectKind, params);
            } else {
                return new LLMToolResponseBuilder()
                        .withMessage("Unable to find the project " + url)
                        .withSuccess(false)
                        .build();
            }
        } catch (URISyntaxException e) {
            return new LLMToolResponseBuilder()
                    .withMessage("Invalid url :" + urlString)
                    .withSuccess(false)
                    .build();
        }
    }

    /**
     * Package-private, so every subclass must live in this package.
     */
    abstract LLMToolResponse execute(ProjectKind projectKind, LLMToolParams params);
}
