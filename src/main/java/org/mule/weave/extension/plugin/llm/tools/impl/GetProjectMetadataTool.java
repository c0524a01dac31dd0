/*
 * Answers a project-metadata request for a project that ProjectAwareTool has already matched from
 * the url parameter. It passes several messages to one response builder in a fixed order: a
 * JSON-like object of main and test source folder URIs, the text of a bundled guidelines resource,
 * a listing of the project's data formats with their reader and writer properties, and, when an
 * index service exists, each indexed module with its elements. An IOException while reading the
 * resource, or an interrupted or failed data-format lookup, stops the build at that point and
 * returns a failed response with an error message. Success is set only after every section has
 * been added.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.mule.weave.extension.api.component.structure.WeaveModuleStructure;
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure;
import org.mule.weave.extension.api.component.structure.WeaveRootKind;
import org.mule.weave.extension.api.component.structure.WeaveRootStructure;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;
import org.mule.weave.lsp.agent.WeaveAgentService;
import org.mule.weave.lsp.indexer.ElementInformation;
import org.mule.weave.lsp.indexer.LSPWeaveIndexService;
import org.mule.weave.lsp.indexer.ModuleInformation;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.services.WorkspaceServiceManager;
import org.mule.weave.v2.completion.DataFormatDescriptor;
import org.mule.weave.v2.completion.DataFormatProperty;

public class GetProjectMetadataTool extends ProjectAwareTool {

    /**
     * Tool name returned by name().
     */
    public static final String DATAWEAVE_GET_PROJECT_METADATA = "dataweave-get-project-metadata";
    public static final String DATAWEAVE_GET_PROJECT_METADATA_ACTION_DESCRIPTION = "Retrieving DataWeave project metadata...";

    public GetProjectMetadataTool(WorkspaceServiceManager workspaceServiceManager) {
        super(workspaceServiceManager);
    }

    /**
     * The url parameter has already been used by the base class to pick projectKind, so the
     * parameters are not read again here.
     */
    @Override
    LLMToolResponse execute(ProjectKind projectKind, LLMToolParams params) {

        return buildContext(projectKind);
    }

    private LLMToolResponse buildContext(ProjectKind projectKind) {
        LLMToolResponseBuilder llmToolResponseBuilder = new LLMToolResponseBuilder();
        WeaveProjectStructure structure = projectKind.structure();
        // Only roots of kind MAIN contribute, and each root adds its default source folder as a
        // URI string. The strings are joined with commas, so two main roots give
        // "file:/a/src/,file:/b/src/", and a project with no modules gives an empty string.
        String sourceFolders = Arrays.stream(structure.modules()).flatMap((WeaveModuleStructure m) -> {
            return Arrays.stream(m.roots())
                    .filter(r -> r.kind() == WeaveRootKind.MAIN)
                    .map((WeaveRootStructure r) -> r.defaultSourceFolder().toURI().toString());
        }).collect(Collectors.joining(","));
        // Same collection as above, keeping only roots of kind TEST.
        String testFolders = Arrays.stream(structure.modules()).flatMap((WeaveModuleStructure m) -> {
            return Arrays.stream(m.roots())
                    .filter(r -> r.kind() == WeaveRootKind.TEST)
                    .map((WeaveRootStructure r) -> r.defaultSourceFolder().toURI().toString());
        }).collect(Collectors.joining(","));
        // With one folder of each kind the message reads {"src_folders" : [file:/a/src/] followed
        // by a newline and , "test_folders" : [file:/a/test/]}. Empty lists print as [].
        llmToolResponseBuilder.withMessage(String.format("{\"src_folders\" : [%s]\n, \"test_folders\" : [%s]}", sourceFolders, testFolders));

        // The guidelines file is looked up on this class's classpath, and try-with-resources
        // closes the stream on both normal exit and IOException.
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream("dw-best-guidelines.md")) {
            String message = "";
            // A missing resource is not an error, and an empty message is added in its place.
            if(resource != null){
                message = new String(resource.readAllBytes(), StandardCharsets.UTF_8);
            }
            llmToolResponseBuilder.withMessage(message);
        } catch (IOException e) {
            return llmToolResponseBuilder.withMessage("Error: " + e.getMessage()).withSuccess(false).build();
        }
        WeaveAgentService weaveAgentService = projectKind.toolingService(WeaveAgentService.class);
        try {
            StringBuilder mimetypes = new StringBuilder();
            mimetypes.append("The following is the list of all the available DataFormats supported in the current project.This is being calculated based on the classpath of the project");
            // get() blocks until the data-format lookup completes. A failure inside the lookup
            // surfaces as ExecutionException and an interrupt as InterruptedException, and both
            // are handled by the catch below.
            DataFormatDescriptor[] dataFormatDescriptors = weaveAgentService.definedDataFormats().get();
            for (DataFormatDescriptor dataFormatDescriptor : dataFormatDescriptors) {
                // id is a Scala Option, and getOrElse supplies an empty string when a format has
                // no id.
                mimetypes.append("'id': '").append(dataFormatDescriptor.id().getOrElse(() -> "")).append("',\n");
                mimetypes.append("'mimeType': ").append(dataFormatDescriptor.mimeType()).append(",\n");
                mimetypes.append("'readerProperties': [");
                DataFormatProperty[] readerProperties = dataFormatDescriptor.readerProperties();
                for (DataFormatProperty dataFormatProperty : readerProperties) {
                    mimetypes.append("'name': '").append(dataFormatProperty.name()).append("',\n");
                    mimetypes.append("'description': '").append(dataFormatProperty.description()).append("',\n");
                    mimetypes.append("'valueType': '").append(dataFormatProperty.wtype()).append("',\n");
                }
                mimetypes.append("],\n");
                mimetypes.append("'writerProperties': [");
                DataFormatProperty[] writerProperties = dataFormatDescriptor.writerProperties();
                for (DataFormatProperty writerProperty : writerProperties) {
                    mimetypes.append("'name': '").append(writerProperty.name()).append("',\n");
                    mimetypes.append("'description': '").append(writerProperty.description()).append("',\n");
                    mimetypes.append("'valueType': '").append(writerProperty.wtype()).append("',\n");
                }
                mimetypes.append("],\n");
                // "---" separates one descriptor's block from the next.
                mimetypes.append("---");
            }
            llmToolResponseBuilder.withMessage(mimetypes.toString());
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                // The interrupt flag is restored so that code further up the thread still sees the
                // interruption after it is caught here.
                Thread.currentThread().interrupt();
            }
            return llmToolResponseBuilder.withMessage("Error: " + e.getMessage()).withSuccess(false).build();
        }
        LSPWeaveIndexService lspWeaveIndexService = projectKind.toolingService(LSPWeaveIndexService.class);

        // The index section is optional. Without the service, the response still succeeds with the
        // earlier sections only.
        if (lspWeaveIndexService != null) {
            ModuleInformation[] moduleInformations = lspWeaveIndexService.allFunctions();
            StringBuilder modulesContent = new StringBuilder();
            modulesContent.append("This are the list of all the available functions in this project.").append("\n");
            modulesContent.append("[");
            for (ModuleInformation moduleInformation : moduleInformations) {
                modulesContent.append("{\n");
                modulesContent.append("'ModuleNameIdentifier':'").append(moduleInformation.nameIdentifier().toString()).append("'\n,");
                modulesContent.append("'ModulePath':'").append(moduleInformation.path()).append("'\n,");
                modulesContent.append("'ModuleElement':[");
                ElementInformation[] moduleFunctions = moduleInformation.functions();
                for (ElementInformation moduleFunction : moduleFunctions) {
                    modulesContent.append("{\n");
                    modulesContent.append("'Name':'").append(moduleFunction.name()).append("'\n");
                    // The kind label comes from toElementKind, based on the element's identifier
                    // type.
                    modulesContent.append("'Type':'").append(toElementKind(moduleFunction)).append("'\n");
                    modulesContent.append("},\n");
                }
                modulesContent.append("]");
            }
            llmToolResponseBuilder.withMessage(modulesContent.toString());
        }
        return llmToolResponseBuilder.withSuccess(true).build();

    }

    // Maps the numeric identifier type of an indexed element to a readable kind
    private static String toElementKind(ElementInformation moduleFunction) {
        // Any identifier type outside 0 to 4 is reported as "Unknown".
        return switch (moduleFunction.identifierType()) {
            case 3 -> "Type";
            case 4 -> "Annotation";
            case 0 -> "Function";
            case 2 -> "Namespace";
            case 1 -> "Variable";
            default -> "Unknown";
        };
    }

    @Override
    public LLMToolDescription actionDescription() {
        // Only a progress text is given, and the confirmation slot is left empty.
        return new LLMToolDescription(Optional.of(DATAWEAVE_GET_PROJECT_METADATA_ACTION_DESCRIPTION), Optional.empty());
    }

    @Override
    public String name() {
        return DATAWEAVE_GET_PROJECT_METADATA;
    }
}
