/*
 * Groups the basic DataWeave LLM tools under the provider name "data-wave-basic". Five tools
 * receive the injected WorkspaceServiceManager so they can resolve files to projects.
 * CreateProjectTool and CreateDocumentationTool need no workspace and are built without arguments.
 */
package org.mule.weave.extension.plugin.llm.tools;

import com.google.inject.Inject;

import java.util.List;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolProvider;
import org.mule.weave.extension.plugin.llm.tools.impl.CreateDocumentationTool;
import org.mule.weave.extension.plugin.llm.tools.impl.CreateInputSampleTool;
import org.mule.weave.extension.plugin.llm.tools.impl.CreateProjectTool;
import org.mule.weave.extension.plugin.llm.tools.impl.GetModuleDocumentation;
import org.mule.weave.extension.plugin.llm.tools.impl.GetProjectMetadataTool;
import org.mule.weave.extension.plugin.llm.tools.impl.OpenProjectTool;
import org.mule.weave.extension.plugin.llm.tools.impl.RunPreviewTool;
import org.mule.weave.lsp.services.WorkspaceServiceManager;

public class BasicWeaveLLMToolProvider implements LLMToolProvider {

    /**
     * Field injection fills this only after construction, so getTools relies on injection having
     * completed before it is called.
     */
    @Inject
    private WorkspaceServiceManager workspaceServiceManager;

    @Override
    public List<LLMTool> getTools() {
        // A new set of tool instances is built on every call, and List.of makes the returned list
        // immutable.
        return List.of(
                new GetProjectMetadataTool(workspaceServiceManager),
                new GetModuleDocumentation(workspaceServiceManager),
                new OpenProjectTool(workspaceServiceManager),
                new CreateProjectTool(),
                new CreateDocumentationTool(),
                new RunPreviewTool(workspaceServiceManager),
                new CreateInputSampleTool(workspaceServiceManager)
        );
    }

    @Override
    public String name() {
        // Identifier reported for this provider, as distinct from the individual tool names.
        return "data-wave-basic";
    }
}
