/*
 * Result of a tool run: ordered messages and whether it succeeded.
 */
package org.mule.weave.extension.api.llm.tools;

import java.util.List;

public record LLMToolResponse(List<String> messages, boolean success) {
}
