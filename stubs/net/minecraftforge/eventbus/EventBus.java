// Stand-in for Forge's event bus, not the real one: Forge is served by no registry reached here.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Hands each posted event to every listener; the host posts only the events that its listeners take. */
public final class EventBus {
    private final List<Consumer<Object>> listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(final Consumer<T> listener) {
        listeners.add((Consumer<Object>) listener);
    }

    public void post(final Object event) {
        // Every listener gets every event; Forge filters by event type.
        for (Consumer<Object> listener : listeners) listener.accept(event);
    }
}
