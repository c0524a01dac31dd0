/*
 * Runs supplied DataWeave script text as a preview and returns either its output or its error as a
 * tool response. The url parameter is first normalized to a URL string, with a plain file path as
 * the fallback. The owning project is then chosen: the only project when the workspace has exactly
 * one, otherwise the one the workspace maps the file to. That project's preview service runs the
 * content. It uses the file's own name identifier when the virtual file system knows the file and
 * the service accepts it, and an anonymous name otherwise.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolConfirmation;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.extension.protocol.PreviewResult;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.PreviewService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.v2.editor.VirtualFile;
import org.mule.weave.v2.editor.VirtualFileSystem;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

import scala.Option;

public class RunPreviewTool implements LLMTool {

    private final WorkspaceServiceManager workspaceServiceManager;

    public RunPreviewTool(WorkspaceServiceManager workspaceServiceManager) {
        this.workspaceServiceManager = workspaceServiceManager;
    }

    @Override
    public String name() {
        return "dataweave-run-script-tool";
    }

    @Override
    public LLMToolDescription actionDescription() {
        return new LLMToolDescription(Optional.of("Running DataWeave script..."),
                Optional.of(new LLMToolConfirmation("Do you want to run the DataWeave Script?", "This tool will execute the dataweave script and show the result."))
        );
    }

    @Override
    public LLMToolResponse execute(LLMToolParams params) {
        LLMToolResponse callToolResult;
        String url = params.stringParam(ToolParams.URL_PARAM);
        String content = params.stringParam(ToolParams.CONTENT_PARAM);
        String fileUrl;
        try {
            // A string with a known protocol, such as "file:/tmp/a.dwl", is kept as is.
            // "/tmp/a.dwl" has no protocol and throws, so the catch turns it into
            // "file:/tmp/a.dwl" through File.toURI. A relative path is resolved against the
            // working directory.
            fileUrl = new URL(url).toString();
        } catch (MalformedURLException e) {
            File file = new File(url);
            fileUrl = file.toURI().toString();
        }
        // When there is exactly one project, it is used whatever the url is. Otherwise the file
        // URL decides, and an empty Option leads to the failure branch below.
        Option<ProjectKind> maybeProjectKind = workspaceServiceManager.projectKinds().length == 1 ? Option.apply(workspaceServiceManager.projectKinds()[0]) : workspaceServiceManager.projectKind(fileUrl);

        if (maybeProjectKind.isDefined()) {
            ProjectKind projectKind = maybeProjectKind.get();
            PreviewService previewService = projectKind.toolingService(PreviewService.class);
            VirtualFileSystem vfs = projectKind.vfs();
            VirtualFile file = vfs.file(fileUrl);
            PreviewResult previewResult;
            // The null check must come first, because canRunPreview is given the file itself.
            if (file != null && previewService.canRunPreview(file)) {
                previewResult = previewService.runPreview(fileUrl, file.getNameIdentifier(), content);
                callToolResult = toLLMToolResponse(previewResult, content);
            } else {
                // Both branches pass the same fileUrl and content. Only the name identifier
                // differs.
                previewResult = previewService.runPreview(fileUrl, NameIdentifier.anonymous(), content);
                callToolResult = toLLMToolResponse(previewResult, content);
            }
        } else {
            callToolResult = new LLMToolResponseBuilder()
                    .withMessage("The file :`" + url + "` doesn't belong to any project")
                    .withSuccess(false)
                    .build();
        }
        return callToolResult;
    }

    private static LLMToolResponse toLLMToolResponse(PreviewResult previewResult, String content) {
        LLMToolResponse callToolResult;
        // On success the preview output becomes the message. On failure the message repeats the
        // submitted script followed by the preview's error text.
        if (previewResult.success()) {
            callToolResult = new LLMToolResponseBuilder()
                    .withMessage(previewResult.content())
                    .withSuccess(true)
                    .build();
        } else {
            callToolResult = new LLMToolResponseBuilder()
                    .withMessage("The script: " + content + "\n Failed with :\n" + previewResult.errorMessage())
                    .withSuccess(false)
                    .build();
        }
        return callToolResult;
    }
}
