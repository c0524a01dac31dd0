/*
 * Named provider returning the group of LLM tools it contributes.
 */
package org.mule.weave.extension.api.llm.tools;

import java.util.List;

public interface LLMToolProvider {

    List<LLMTool> getTools();

    String name();
}
