/*
 * Describes the functions of a DataWeave module as hand-built, JSON-like text. For each function
 * it lists the name, labels, markdown documentation, parameter types and return type. The module
 * URL is first checked against the project's virtual file system and only then opened as an
 * in-memory document. The result is returned as the message of a successful response.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.DataWeaveToolingService;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.v2.editor.FunctionDefinition;
import org.mule.weave.v2.editor.VirtualFile;
import org.mule.weave.v2.editor.WeaveDocumentToolingService;
import org.mule.weave.v2.ts.WeaveType;

public class GetModuleDocumentation extends ProjectAwareTool {
    public static final String DATAWEAVE_GET_MODULE_STRUCTURE = "dataweave-get-module-metadata";

    public GetModuleDocumentation(WorkspaceServiceManager workspaceServiceManager) {
        super(workspaceServiceManager);
    }

    @Override
    LLMToolResponse execute(ProjectKind projectKind, LLMToolParams params) {
        LLMToolResponseBuilder llmToolResponseBuilder = new LLMToolResponseBuilder();
        String url = params.stringParam(ToolParams.MODULE_URL_PARAM);
        DataWeaveToolingService dataWeaveToolingService = projectKind.toolingService(DataWeaveToolingService.class);
        VirtualFile virtualFile = projectKind.vfs().file(url);
        // The file system returns null for a URL that is not part of this project, and the message
        // points the caller to dataweave-get-project-metadata.
        if (virtualFile == null) {
            return llmToolResponseBuilder.withMessage("Invalid `moduleUrl`: `" + url + "` it is not a valid module url. Use dataweave-get-project-metadata to get the valid url for modules").withSuccess(false).build();
        }
        WeaveDocumentToolingService weaveDocumentToolingService = dataWeaveToolingService.openInMemoryDocument(url);
        FunctionDefinition[] functionDefinitions = weaveDocumentToolingService.availableFunctions();
        StringBuilder moduleMetadata = new StringBuilder();
        moduleMetadata.append("[\n");
        // An explicit iterator is used so hasNext can decide the separator after each entry.
        for (Iterator<FunctionDefinition> iterator = Arrays.stream(functionDefinitions).iterator(); iterator.hasNext(); ) {
            FunctionDefinition functionDefinition = iterator.next();
            moduleMetadata.append("  {\n");
            moduleMetadata.append("    'name':'").append(functionDefinition.nameIdentifier().name()).append("',\n");
            // Labels are wrapped in single quotes without escaping.
            moduleMetadata.append("    'labels':[").append(Arrays.stream(functionDefinition.labels()).map(v -> "'" + v + "'").collect(Collectors.joining(","))).append("],\n");
            // Documentation sits between triple backticks without escaping, so the output is not
            // strict JSON.
            moduleMetadata.append("    'documentation':```").append(functionDefinition.markdownDoc()).append("```,\n");
            moduleMetadata
                    .append("    'inputParams':[\n")
                    .append(Arrays.stream(functionDefinition.params()).map(p -> {
                        // A parameter with no known type is shown as Any; for example, an untyped
                        // x gives "'x':```Any```".
                        return "       '" + p.name() + "':```" + p.weaveType().map(WeaveType::toString).getOrElse(() -> "Any") + "```";
                    }).collect(Collectors.joining(",\n")))
                    .append("\n    ],\n");
            moduleMetadata.append("    'returnType':```").append(functionDefinition.returnType().map(WeaveType::toString).getOrElse(() -> "Any")).append("```\n");
            moduleMetadata.append("  }");
            // A comma separates entries, with none after the last, so an empty module gives
            // "[\n]".
            if (iterator.hasNext()) {
                moduleMetadata.append(",\n");
            } else {
                moduleMetadata.append("\n");
            }
        }
        moduleMetadata.append("]");
        return llmToolResponseBuilder.withMessage(moduleMetadata.toString()).withSuccess(true).build();
    }

    @Override
    public String name() {
        return DATAWEAVE_GET_MODULE_STRUCTURE;
    }

    @Override
    public LLMToolDescription actionDescription() {
        // There is no confirmation prompt, since this tool only reads module metadata.
        return new LLMToolDescription(Optional.of("Retrieving DataWeave module documentation..."), Optional.empty());
    }
}
