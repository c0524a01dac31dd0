// Stand-in for the host platform's Maven dependency node (org.mule.dx.platform.api.maven): one resolved artifact and its children.
package org.mule.dx.platform.api.maven;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.mule.dx.platform.api.dependency.DependencyModel;

/**
 * Holds one resolved artifact and its child nodes exactly as passed, with no copying or null
 * checks. getId, which toString also returns, joins group, artifact, type, the optional classifier
 * and version with colons, for example g:a:jar:tests:1.0.
 */
public class MavenDependencyModel implements DependencyModel {

    private final String groupId;
    private final String artifactId;
    private final String version;
    private final String type;
    private final Optional<String> classifier;
    private final URI location;
    private final List<DependencyModel> dependencies;

    public MavenDependencyModel(String groupId, String artifactId, String version, String type, Optional<String> classifier,
                                URI location, List<DependencyModel> dependencies) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.type = type;
        this.classifier = classifier;
        this.location = location;
        this.dependencies = dependencies;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public Optional<String> getClassifier() {
        return classifier;
    }

    public URI getLocation() {
        return location;
    }

    @Override
    public List<DependencyModel> getDependencies() {
        return dependencies;
    }

    @Override
    public String getId() {
        return groupId + ":" + artifactId + ":" + type + classifier.map(c -> ":" + c).orElse("") + ":" + version;
    }

    @Override
    public String toString() {
        return getId();
    }
}
