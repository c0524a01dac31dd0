package org.mule.weave.extension.api.component.dependency;

import java.io.File;

/**
 * A resolved artifact: its coordinates (classifier may be null) and its local file.
 */
public record DependencyArtifact(String groupId, String artifactId, String extension, String classifier, String version,
                                 File file) {
}
