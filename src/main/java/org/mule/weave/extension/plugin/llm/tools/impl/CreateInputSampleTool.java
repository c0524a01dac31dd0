/*
 * Writes a sample input file for a DataWeave script into that script's "playground" scenario. It
 * resolves the script URL to a project and looks up the file in the project's virtual file system.
 * It then asks the scenario manager for the sample-data and scenario folders and writes the
 * content as UTF-8 to inputs/<name>.<extension>. Every failure is returned as an unsuccessful
 * response.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolConfirmation;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.WeaveScenarioManagerService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.lsp.utils.WeaveDirectoryUtils;
import org.mule.weave.v2.editor.VirtualFile;
import org.mule.weave.v2.editor.VirtualFileSystem;

import scala.Option;

public class CreateInputSampleTool implements LLMTool {

    public static final String DATAWEAVE_CREATE_SAMPLE_DATA = "dataweave-create-sample-data";
    private final WorkspaceServiceManager workspaceServiceManager;

    // Accepts either a URL or a plain file path and returns it as a URL string
    private static String toValidUrl(Object value) {
        // A null argument becomes the string "null" before parsing.
        String url = String.valueOf(value);
        String fileUrl;
        try {
            // For example, "file:/tmp/a.dwl" parses as a URL; "/tmp/a.dwl" has no protocol, so it
            // throws and is turned into a file URI, with a relative path resolved against the
            // working directory.
            fileUrl = new URL(url).toString();
        } catch (MalformedURLException e) {
            File file = new File(url);
            fileUrl = file.toURI().toString();
        }
        return fileUrl;
    }

    private static boolean isInsideFolder(File folder, File file) {
        // Both paths are made absolute and normalized, so ".." segments in the name are resolved
        // before the comparison.
        Path base = folder.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        // startsWith compares whole path components, so a sibling "inputs2" does not count as
        // inside "inputs"; the folder itself is excluded.
        return !target.equals(base) && target.startsWith(base);
    }

    public CreateInputSampleTool(WorkspaceServiceManager workspaceServiceManager) {
        this.workspaceServiceManager = workspaceServiceManager;
    }

    @Override
    public String name() {
        return DATAWEAVE_CREATE_SAMPLE_DATA;
    }

    @Override
    public LLMToolDescription actionDescription() {
        return new LLMToolDescription(Optional.of("Creating DataWeave sample data..."), Optional.of(new LLMToolConfirmation("Do you want to create dataweave sample data?", "This tool create sample data for the  script")));
    }

    @Override
    public LLMToolResponse execute(LLMToolParams params) {
        LLMToolResponse callToolResult;
        String fileUrl = toValidUrl(params.stringParam(ToolParams.URL_PARAM));
        String name = params.stringParam(ToolParams.NAME_PARAM);
        String content = params.stringParam(ToolParams.CONTENT_PARAM);
        // The extension defaults to "json" when it is absent or not a string.
        String extension = params.getStringParam(ToolParams.EXTENSION_PARAM).orElse("json");

        // Projects are looked up by the URL form, which is why the input was normalized to a URL
        // first.
        Option<ProjectKind> maybeProjectKind = this.workspaceServiceManager.projectKind(fileUrl);
        if (maybeProjectKind.isDefined()) {
            ProjectKind projectKind = maybeProjectKind.get();
            WeaveScenarioManagerService scenarioManagerService = projectKind.toolingService(WeaveScenarioManagerService.class);
            VirtualFileSystem vfs = projectKind.vfs();
            VirtualFile file = vfs.file(fileUrl);
            if (file != null) {
                // No uri is passed, so the sample folder is chosen from the name identifier alone.
                File sampleDataFolder = scenarioManagerService.sampleDataFolder(file.getNameIdentifier(), Option.empty());
                // The scenario name is fixed, so repeated calls write into the same scenario.
                File scenarioFolder = scenarioManagerService.scenarioOf(sampleDataFolder, "playground");
                File inputsFolder = WeaveDirectoryUtils.inputsFolder(scenarioFolder);
                // The result of mkdirs is ignored; if the folder cannot be created, the write
                // below fails with an IOException that is caught.
                inputsFolder.mkdirs();
                // The name may contain separators; for example, "sub/a" gives inputs/sub/a.json,
                // which passes the check but fails to write unless sub already exists.
                File sampleDataFile = new File(inputsFolder, name + "." + extension);
                if (!isInsideFolder(inputsFolder, sampleDataFile)) {
                    callToolResult = new LLMToolResponseBuilder().withMessage("Invalid sample file name: `" + name + "." + extension + "`. It must be located inside the inputs folder.").withSuccess(false).build();
                } else {
                    try {
                        // writeString creates the file, or truncates an existing one, so a sample
                        // with the same name is overwritten.
                        Files.writeString(sampleDataFile.toPath(), content, StandardCharsets.UTF_8);
                        callToolResult = new LLMToolResponseBuilder().withMessage("File created: `" + sampleDataFile.getAbsolutePath() + ".").withSuccess(true).build();
                    } catch (IOException e) {
                        callToolResult = new LLMToolResponseBuilder().withMessage("Error while writing the sample file: " + e.getMessage()).withSuccess(false).build();
                    }
                }
            } else {
                callToolResult = new LLMToolResponseBuilder().withMessage("The file: `" + fileUrl + "` doesn't support preview.").withSuccess(false).build();
            }
        } else {
            callToolResult = new LLMToolResponseBuilder().withMessage("The file: `" + fileUrl + "` doesn't belong to any project").withSuccess(false).build();
        }
        return callToolResult;
    }
}
