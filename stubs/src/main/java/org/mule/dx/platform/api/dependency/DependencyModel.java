// Stand-in for the host platform's dependency tree node (org.mule.dx.platform.api.dependency).
package org.mule.dx.platform.api.dependency;

import java.util.List;

public interface DependencyModel {

    String getId();

    List<DependencyModel> getDependencies();
}
