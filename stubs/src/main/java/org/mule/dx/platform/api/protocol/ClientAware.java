// Stand-in for the host platform's client hook (org.mule.dx.platform.api.protocol): the host connects the remote client to the service.
package org.mule.dx.platform.api.protocol;

public interface ClientAware<C> {

    void connect(C client);
}
