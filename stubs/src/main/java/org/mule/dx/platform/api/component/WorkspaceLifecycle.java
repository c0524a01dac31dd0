// Stand-in for the host platform's workspace lifecycle (org.mule.dx.platform.api.component): the host calls these at workspace start and stop.
package org.mule.dx.platform.api.component;

import org.mule.dx.platform.api.Context;

public interface WorkspaceLifecycle {

    void initialize(Context context);

    void start();

    void stop();
}
