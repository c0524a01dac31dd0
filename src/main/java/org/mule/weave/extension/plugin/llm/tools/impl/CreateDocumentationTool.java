/*
 * Builds a DataWeave doc comment in AsciiDoc form from the tool arguments: a description, a
 * parameter table and one example with its source and output. Nothing is written to disk. The
 * finished text is returned as the message of a successful response.
 */
package org.mule.weave.extension.plugin.llm.tools.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolConfirmation;
import org.mule.weave.extension.api.llm.tools.LLMToolDescription;
import org.mule.weave.extension.api.llm.tools.LLMToolParams;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;

public class CreateDocumentationTool implements LLMTool {
    public static final String DATAWEAVE_CREATE_DOCUMENTATION = "dataweave-create-documentation";
    public static final String DATAWEAVE_CREATE_DOCUMENTATION_ACTION_DESCRIPTION = "Generating DataWeave documentation...";

    @Override
    public String name() {
        return DATAWEAVE_CREATE_DOCUMENTATION;
    }

    @Override
    public LLMToolDescription actionDescription() {
        return new LLMToolDescription(Optional.of(DATAWEAVE_CREATE_DOCUMENTATION_ACTION_DESCRIPTION), Optional.of(new LLMToolConfirmation("Do you want to generate dataweave documentation?", "This tool will generate DataWeave documentation")));
    }

    @Override
    public LLMToolResponse execute(LLMToolParams params) {
        // A missing parameters list yields an empty table row instead of an error.
        List<Object> parameters = params.getListParam(ToolParams.PARAMETERS_PARAM).orElse(new ArrayList<>());
        // Each list item is cast to a Map, so an item of any other type throws ClassCastException.
        String paramsDocs = parameters.stream().map(p -> {
            Map<String, Object> param = (Map<String, Object>) p;
            // A missing key gives an empty string, but a key present with a null value gives the
            // text "null" via String.valueOf.
            String paramName = String.valueOf(param.getOrDefault(ToolParams.NAME_PARAM, ""));
            String paramType = String.valueOf(param.getOrDefault(ToolParams.TYPE_EXPRESSION_PARAM, ""));
            String paramDescription = String.valueOf(param.getOrDefault(ToolParams.DOCUMENTATION_PARAM, ""));
            return String.format("%s | %s | %s", paramName, paramType, paramDescription);
        }).collect(Collectors.joining("\n* | "));

        String documentation = params.stringParam(ToolParams.DOCUMENTATION_PARAM);
        // The example object is mandatory, and its absence throws NoSuchElementException.
        Map<String, Object> example = params.getObjectParam(ToolParams.EXAMPLE_PARAM).orElseThrow(() -> new NoSuchElementException("'example' parameter is required."));
        // Missing code, output or documentation keys appear as the literal text "null".
        String exampleCode = String.valueOf(example.get(ToolParams.CODE_PARAM));
        String exampleOutput = String.valueOf(example.get(ToolParams.OUTPUT_PARAM));
        String exampleDocumentation = String.valueOf(example.get(ToolParams.DOCUMENTATION_PARAM));
        // "%%header" is the format escape that emits "%header"; the five arguments fill the
        // placeholders in order.
        String weaveDoc = String.format("/**\n" +
                "* %s\n" +
                "*\n" +
                "* === Parameters\n" +
                "*\n" +
                "* [%%header, cols=\"1,1,3\"]\n" +
                "* |===\n" +
                "* | Name | Type | Description\n" +
                "* | %s\n" +
                "* |===\n" +
                "*\n" +
                "* === Example\n" +
                "*\n" +
                "* %s\n" +
                "*\n" +
                "* ==== Source\n" +
                "*\n" +
                "* [source,DataWeave,linenums]\n" +
                "* ----\n" +
                "* %s\n" +
                "*\n" +
                "* ----\n" +
                "*\n" +
                "* ==== Output\n" +
                "*\n" +
                "* [source,Json,linenums]\n" +
                "* ----\n" +
                "* %s\n" +
                "* ----\n" +
                "*\n" +
                "*/\n", documentation, paramsDocs, exampleDocumentation, exampleCode, exampleOutput);
        return new LLMToolResponseBuilder().withMessage(weaveDoc).withSuccess(true).build();
    }
}
