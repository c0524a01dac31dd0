/*
 * A named tool an LLM client can run with parameters, described for display.
 */
package org.mule.weave.extension.api.llm.tools;

public interface LLMTool {

    String name();

    LLMToolDescription actionDescription();

    LLMToolResponse execute(LLMToolParams params);
}
