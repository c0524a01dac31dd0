package org.mule.weave.extension.api.llm.tools;

import java.util.Optional;

/**
 * What the client shows while the tool runs, and the confirmation it asks for first, if any.
 */
public record LLMToolDescription(Optional<String> actionMessage, Optional<LLMToolConfirmation> confirmation) {
}
