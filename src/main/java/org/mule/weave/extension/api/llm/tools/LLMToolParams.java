package org.mule.weave.extension.api.llm.tools;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface LLMToolParams {

    Optional<String> getStringParam(String name);

    Optional<Boolean> getBooleanParam(String name);

    Optional<Map<String, Object>> getObjectParam(String name);

    Optional<List<Object>> getListParam(String name);

    /**
     * The string value, or null when it is missing or not a string.
     */
    default String stringParam(String name) {
        return getStringParam(name).orElse(null);
    }
}
