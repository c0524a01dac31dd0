package org.mule.weave.extension.plugin.metadata;

import com.google.inject.Singleton;

import org.mule.metadata.api.model.MetadataType;
import org.mule.weave.extension.api.metadata.DWTypeTransformer;
import org.mule.weave.v2.api.tooling.ts.DWType;
import org.mule.weave.v2.metadata.api.WeaveTypesConverter$;

/**
 * Stateless, so one shared instance can serve every injection point.
 */
@Singleton
public class DefaultDWTypeTransformer implements DWTypeTransformer {

    /**
     * Default implemention just transform with no customization the metadata set to a DWType in tooling format
     * @param metadataType metadata type to we wand to transform
     * @return the DWType for the given metadata type
     */
    @Override
    public DWType fromMetadataType(MetadataType metadataType) {
        // WeaveTypesConverter is a Scala object; MODULE$ is its single instance as reached from
        // Java.
        return WeaveTypesConverter$.MODULE$.toWeaveType(metadataType);
    }
}
