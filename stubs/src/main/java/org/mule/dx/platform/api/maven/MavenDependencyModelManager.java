// Stand-in for the host platform's Maven dependency-model component (org.mule.dx.platform.api.maven).
package org.mule.dx.platform.api.maven;

import java.util.concurrent.CompletableFuture;

import org.mule.dx.platform.api.component.ComponentLifecycle;
import org.mule.dx.platform.api.dependency.DependencyModel;

public interface MavenDependencyModelManager extends ComponentLifecycle {

    CompletableFuture<DependencyModel> loadModel();
}
