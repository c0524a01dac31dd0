/*
 * Message and description for the prompt shown before a tool runs.
 */
package org.mule.weave.extension.api.llm.tools;

public record LLMToolConfirmation(String message, String description) {
}
