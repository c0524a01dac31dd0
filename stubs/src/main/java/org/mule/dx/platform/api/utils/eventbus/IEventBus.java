// Stand-in for the host platform's event bus (org.mule.dx.platform.api.utils.eventbus).
package org.mule.dx.platform.api.utils.eventbus;

import java.util.function.Consumer;

public interface IEventBus {

    void fireEvent(Object event);

    <E> void subscribe(Class<E> type, Consumer<E> listener);
}
