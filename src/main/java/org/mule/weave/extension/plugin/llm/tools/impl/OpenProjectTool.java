/*
 * Opens a project location in a window through the workspace's UI service and reports the outcome
 * as a tool response. It reads the url parameter and an optional newWindow flag. Its description
 * carries both a progress text and a confirmation question. Unlike ProjectAwareTool subclasses, it
 * does not check the url against the workspace's known projects.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolConfirmation;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.extension.protocol.OpenWindowsParams;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

public class OpenProjectTool implements LLMTool {

    public static final String DATAWEAVE_OPEN_PROJECT = "dataweave-open-project";
    private final WorkspaceServiceManager workspaceServiceManager;

    public OpenProjectTool(WorkspaceServiceManager workspaceServiceManager) {
        this.workspaceServiceManager = workspaceServiceManager;
    }

    @Override
    public String name() {
        return DATAWEAVE_OPEN_PROJECT;
    }

    @Override
    public LLMToolDescription actionDescription() {
        return new LLMToolDescription(Optional.of("Opening DataWeave project..."),
                Optional.of(new LLMToolConfirmation("Do you want to open the dataweave project?", "This tool will open the dataweave project."))
        );
    }

    @Override
    public LLMToolResponse execute(LLMToolParams params) {
        // The url is used as given. It is not resolved against the workspace's projects.
        String uri = params.stringParam(ToolParams.URL_PARAM);
        boolean newWindow = isNewWindow(params);
        try {
            // The URI constructor checks only syntax. A malformed string goes to the catch block,
            // and in that case the window is never opened.
            URI projectUri = new URI(uri);
            // The normalized string form of the URI is sent, together with the newWindow flag, to
            // the UI service.
            workspaceServiceManager.uIService().openWindow(OpenWindowsParams.apply(projectUri.toString(), newWindow));
            // The message echoes the raw input string rather than the parsed URI.
            return new LLMToolResponseBuilder()
                    .withMessage("Project opened successfully at: `" + uri + "`")
                    .withSuccess(true)
                    .build();
        } catch (URISyntaxException e) {
            return new LLMToolResponseBuilder()
                    .withMessage("Error while opening project: " + e.getMessage())
                    .withSuccess(false)
                    .build();
        }
    }

    /**
     * A missing "newWindow" parameter means false.
     */
    private static boolean isNewWindow(LLMToolParams params) {
        return params.getBooleanParam("newWindow")
                .orElse(false);
    }

}
