/*
 * Collects messages and a success flag, then snapshots them into an LLMToolResponse.
 */
package org.mule.weave.extension.api.llm.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages accumulate in the order they are added.
 */
public class LLMToolResponseBuilder {

    private final List<String> messages = new ArrayList<>();
    /**
     * Defaults to false, so a response reports failure unless withSuccess(true) is called.
     */
    private boolean success;

    public LLMToolResponseBuilder withMessage(String message) {
        messages.add(message);
        return this;
    }

    public LLMToolResponseBuilder withSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public LLMToolResponse build() {
        // List.copyOf gives an unmodifiable copy, so later withMessage calls do not reach
        // responses already built; a null message makes it throw NullPointerException.
        return new LLMToolResponse(List.copyOf(messages), success);
    }
}
