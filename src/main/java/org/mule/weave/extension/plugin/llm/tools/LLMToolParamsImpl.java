/*
 * Typed read-only view over a JSON-like argument map. Each getter returns a value only when the
 * key holds an instance of the expected Java type. A missing key and a value of the wrong type
 * both give an empty Optional.
 */
package org.mule.weave.extension.plugin.llm.tools;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.weave.extension.api.llm.tools.LLMToolParams;

public record LLMToolParamsImpl(Map<String, Object> args) implements LLMToolParams {

    @Override
    public Optional<String> getStringParam(String name) {
        Object jsonElement = args.get(name);
        // instanceof is false for null, so an absent key and an explicit null both end up empty.
        if (jsonElement instanceof String) {
            return Optional.of(jsonElement.toString());
        }
        return Optional.empty();
    }

    @Override
    public Optional<Boolean> getBooleanParam(String name) {
        Object jsonElement = args.get(name);
        if (jsonElement instanceof Boolean) {
            return Optional.of((Boolean) jsonElement);
        }
        return Optional.empty();
    }

    @Override
    public Optional<Map<String, Object>> getObjectParam(String name) {
        Object map = args.get(name);
        if (map instanceof Map) {
            // The cast is unchecked, so the map's key and value types are not verified here.
            return Optional.of((Map<String, Object>) map);
        }
        return Optional.empty();
    }

    @Override
    public Optional<List<Object>> getListParam(String name) {
        Object jsonElement = args.get(name);
        // Any List implementation is accepted, and its element types are not checked.
        if (jsonElement instanceof List) {
            return Optional.of((List<Object>) jsonElement);
        }
        return Optional.empty();
    }
}
