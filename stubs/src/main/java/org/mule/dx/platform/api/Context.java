// Stand-in for the host platform's workspace context (org.mule.dx.platform.api), handed to WorkspaceLifecycle.initialize.
package org.mule.dx.platform.api;

public class Context {
}
