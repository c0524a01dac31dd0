package org.mule.weave.extension.api.filesystem;

import org.mule.weave.v2.api.tooling.location.ResourceIdentifier;

/**
 * A file of the project as the tooling sees it, identified by its resource identifier.
 */
public interface VirtualFile {

    ResourceIdentifier resourceIdentifier();
}
