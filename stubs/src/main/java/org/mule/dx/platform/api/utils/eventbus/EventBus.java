// Stand-in for the host platform's named in-process event bus (org.mule.dx.platform.api.utils.eventbus).
package org.mule.dx.platform.api.utils.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * fireEvent calls each listener whose type matches the event, subclasses included, synchronously
 * and in subscription order. The copy-on-write list lets listeners subscribe during delivery.
 */
public class EventBus implements IEventBus {

    private final String name;
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void fireEvent(Object event) {
        subscriptions.forEach(s -> s.deliver(event));
    }

    @Override
    public <E> void subscribe(Class<E> type, Consumer<E> listener) {
        subscriptions.add(new Subscription<>(type, listener));
    }

    @Override
    public String toString() {
        return "EventBus{" + name + "}";
    }

    private record Subscription<E>(Class<E> type, Consumer<E> listener) {
        void deliver(Object event) {
            if (type.isInstance(event)) {
                listener.accept(type.cast(event));
            }
        }
    }
}
