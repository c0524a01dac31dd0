/*
 * Per-project service over a script's sample data: its folder, its named scenarios and the input
 * files of each scenario, with SampleInput pairing an input's uri and name.
 */
package org.mule.weave.extension.api.services.sample;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.mule.weave.extension.api.services.WeaveService;

public interface WeaveSampleDataResourcesService extends WeaveService {

    File getSampleDataFolder(String uri);

    File getInputSampleData(String uri, String scenarioName, String inputFileName);

    Optional<List<SampleInput>> getInputSamples(String uri, String scenarioName);

    List<String> listScenarios(String uri);

    record SampleInput(String uri, String name) {
    }
}
