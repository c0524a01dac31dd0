/*
 * Per-project service that opens a MappingEditor on a document with the given input bindings;
 * opening may throw.
 */
package org.mule.weave.extension.api.services.mapping;

import java.util.ArrayList;

import org.mule.weave.extension.api.services.WeaveService;

public interface MappingService extends WeaveService {

    MappingEditor open(String uri, ArrayList<String> inputBindings) throws Exception;
}
