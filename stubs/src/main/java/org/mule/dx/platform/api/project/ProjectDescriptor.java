// Stand-in for the host platform's project descriptor (org.mule.dx.platform.api.project).
package org.mule.dx.platform.api.project;

import java.net.URI;
import java.util.Set;

public record ProjectDescriptor(String name, String description, String version, String modelVersion, URI source,
                                Set<String> natures) {
}
