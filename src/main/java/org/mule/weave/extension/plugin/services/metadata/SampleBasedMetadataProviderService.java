/*
 * Supplies input and output type metadata for a DataWeave file, inferred by the agent service from
 * the file's active scenario. Results are cached in two concurrent maps keyed by the scenario
 * file's absolute path. The file-change listener registered in initialize drops both entries for
 * scenario paths related to a changed URI. injectContext must run before initialize and metadata,
 * since both use the services it sets. metadata resolves the file's NameIdentifier, then fetches
 * input and output in turn, blocking on the agent's futures.
 */
package org.mule.weave.extension.plugin.services.metadata;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.mule.weave.extension.api.filesystem.VirtualFile;
import org.mule.weave.extension.api.metadata.ContextMetadata;
import org.mule.weave.extension.api.metadata.InputMetadata;
import org.mule.weave.extension.api.services.metadata.WeaveSampleBasedMetadataProviderService;
import org.mule.weave.extension.plugin.project.ProjectKindContextAware;
import org.mule.weave.lsp.agent.WeaveAgentService;
import org.mule.weave.lsp.agent.WeaveTypeBind;
import org.mule.weave.lsp.project.ProjectKind;
import org.mule.weave.lsp.project.ProjectKindContext;
import org.mule.weave.lsp.project.components.Scenario;
import org.mule.weave.lsp.services.WeaveScenarioManagerService;
import org.mule.weave.lsp.services.events.FileChangedEvent;
import org.mule.weave.lsp.services.events.OnFileChanged;
import org.mule.weave.lsp.utils.InternalEventBus;
import org.mule.weave.lsp.utils.URLUtils;
import org.mule.weave.v2.api.tooling.ts.DWType;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;
import org.mule.weave.v2.ts.WeaveType;

import scala.Option;

public class SampleBasedMetadataProviderService implements WeaveSampleBasedMetadataProviderService, ProjectKindContextAware {

    /**
     * Holds only successful inferences, so a scenario whose agent call returns no binds is asked
     * again on every request.
     */
    private final Map<String, InputMetadata> metadataCache = new ConcurrentHashMap<>();
    /**
     * Filled only for scenarios that declare expected output.
     */
    private final Map<String, DWType> outputMetadataCache = new ConcurrentHashMap<>();

    private InternalEventBus eventBus;
    private WeaveScenarioManagerService weaveScenarioManagerService;
    private WeaveAgentService weaveAgentService;

    @Override
    public void initialize() {
        // Runs for every file change in the project, not only for changes to DataWeave files.
        eventBus.register(FileChangedEvent.FILE_CHANGED_EVENT(), (OnFileChanged) (uri, changeType) -> {
            // Check if the uri is part of any scenarioPaths and clear the cache if necessary
            // The keys of both caches: output metadata may be cached for a scenario without input.
            Set<String> scenarioPaths = new HashSet<>(this.metadataCache.keySet());
            scenarioPaths.addAll(this.outputMetadataCache.keySet());
            for (String scenarioPath : scenarioPaths) {
                // The changed URI and the scenario path are tested for containment in both
                // directions, so a change inside a scenario or to a folder around it both drop the
                // entry.
                if (URLUtils.isChildOf(uri, new File(scenarioPath)) || URLUtils.isChildOf(URLUtils.toLSPUrl(scenarioPath), uri)) {
                    this.metadataCache.remove(scenarioPath);
                    this.outputMetadataCache.remove(scenarioPath);
                }
            }
        });
    }

    @Override
    public Optional<ContextMetadata> metadata(VirtualFile virtualFile) {
        try {
            InputMetadata input = null;
            DWType output = null;
            if (virtualFile != null) {
                // Only resources identified by a NameIdentifier can be matched to a scenario; any
                // other kind throws.
                if (!(virtualFile.resourceIdentifier() instanceof NameIdentifier)) {
                    throw new IllegalArgumentException(String.format("Unexpected `virtual file` instance, please, contact the extension owner. Actual: %s", virtualFile.getClass().getName()));
                }
                NameIdentifier nameIdentifier = (NameIdentifier) virtualFile.resourceIdentifier();
                input = inputMetadata(nameIdentifier);
                output = outputMetadata(nameIdentifier).orElse(null);
            }

            return Optional.of(new ContextMetadata(input, output));
        } catch (ExecutionException e) {
            throw new RuntimeException("Unexpected error trying to obtain metadata", e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before wrapping, so callers can still detect the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Unexpected error trying to obtain metadata", e);
        }
    }

    /**
     * The cache is checked only after the active scenario is known, so switching scenarios
     * switches cache entries. With no scenario or no inferred binds, a new empty InputMetadata is
     * returned and nothing is cached.
     */
    private InputMetadata inputMetadata(final NameIdentifier nameIdentifier) throws ExecutionException, InterruptedException {

        Option<Scenario> maybeScenario = this.weaveScenarioManagerService.activeScenario(nameIdentifier);
        if (maybeScenario.isDefined()) {
            Scenario scenario = maybeScenario.get();
            String scenarioPath = scenario.file().getAbsolutePath();

            InputMetadata cached = this.metadataCache.get(scenarioPath);
            if (cached != null) {
                return cached;
            }

            // get blocks the calling thread until the agent finishes inference.
            Option<WeaveTypeBind[]> maybeBinds = this.weaveAgentService.inferInputMetadataForScenario(scenario).get();
            if (maybeBinds.isDefined()) {
                WeaveTypeBind[] binds = maybeBinds.get();
                Map<String, DWType> inputs = new HashMap<>();
                // If two binds share a name, the later one wins in the map.
                Arrays.stream(binds).forEach(b -> inputs.put(b.name(), b.wtype()));

                InputMetadata metadata = new InputMetadata(inputs);
                this.metadataCache.put(scenarioPath, metadata);
                return metadata;
            }
        }

        return new InputMetadata();
    }

    private Optional<DWType> outputMetadata(final NameIdentifier nameIdentifier) throws ExecutionException, InterruptedException {
        Option<Scenario> maybeScenario = this.weaveScenarioManagerService.activeScenario(nameIdentifier);
        if (maybeScenario.isDefined()) {
            Scenario scenario = maybeScenario.get();
            String scenarioPath = scenario.file().getAbsolutePath();
            DWType cached = this.outputMetadataCache.get(scenarioPath);
            if (cached != null) {
                return Optional.of(cached);
            }
            // Without expected output there is nothing to infer from, and the agent is not called.
            if (scenario.expected().isDefined()) {
                Option<WeaveType> maybeAgentOutputMetadata = this.weaveAgentService.inferOutputMetadataForScenario(scenario).get();
                if (maybeAgentOutputMetadata.isDefined()) {
                    final WeaveType agentOutputMetadata = maybeAgentOutputMetadata.get();
                    this.outputMetadataCache.put(scenarioPath, agentOutputMetadata);
                    return Optional.ofNullable(agentOutputMetadata);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Sets the event bus used by initialize and the two services used by metadata.
     */
    @Override
    public void injectContext(ProjectKindContext context, ProjectKind projectKind) {
        this.eventBus = projectKind.eventBus();
        this.weaveScenarioManagerService = projectKind.toolingService(WeaveScenarioManagerService.class);
        this.weaveAgentService = projectKind.toolingService(WeaveAgentService.class);
    }


}
