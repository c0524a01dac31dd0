/*
 * Collects the tools of every LLMToolProvider and dispatches a call to the tool with the requested
 * name. execute wraps the raw argument map in LLMToolParamsImpl. An unknown name and an exception
 * thrown by the tool both come back as failed responses rather than propagating to the caller.
 */
package org.mule.weave.extension.plugin.llm.tools;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.mule.weave.extension.api.llm.tools.LLMTool;
import org.mule.weave.extension.api.llm.tools.LLMToolProvider;
import org.mule.weave.extension.api.llm.tools.LLMToolResponse;
import org.mule.weave.extension.api.llm.tools.LLMToolResponseBuilder;

@Singleton
public class LLMToolManager {

    /**
     * Filled by Guice when a provider set is bound; the one-argument constructor sets it directly
     * instead.
     */
    @Inject(optional = true)
    private Set<LLMToolProvider> providers;

    public LLMToolManager(Set<LLMToolProvider> providers) {
        this.providers = providers;
    }

    public LLMToolManager() {
    }

    public Stream<LLMTool> getTools() {
        // Tools are requested from the providers again on each call, so every lookup sees freshly
        // built instances.
        return this.providers.stream().flatMap(tp -> tp.getTools().stream());
    }

    public LLMToolResponse execute(Map<String, Object> params, String name) {
        // If two providers expose the same name, the first one found wins, and that order follows
        // the set's iteration order.
        Optional<LLMTool> first = getTools().filter(t -> t.name().equals(name)).findFirst();
        if (first.isPresent()) {
            try {
                return first.get().execute(new LLMToolParamsImpl(params));
            } catch (Exception e) {
                return new LLMToolResponseBuilder()
                        .withMessage("Internal error while executing tool: `" + name + "` with error : " + e.getMessage())
                        .withSuccess(false)
                        .build();
            }
        } else {
            return new LLMToolResponseBuilder()
                    .withMessage("Unable to find tool with name: `" + name + "`")
                    .withSuccess(false)
                    .build();
        }
    }
}
