// Stand-in for Forge, not the real one: Forge is served by no registry reached here.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.EventBus;

/** What the host keeps for the mod it is loading: its event bus and its extensions. */
public final class ModLoadingContext {
    /**
     * One static context for all threads, unlike Forge, which keeps one per thread.
     */
    private static ModLoadingContext current = new ModLoadingContext();

    private final EventBus bus = new EventBus();
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    public static ModLoadingContext get() {
        return current;
    }

    /** The host gives each mod that it constructs a fresh context. */
    public static ModLoadingContext begin() {
        current = new ModLoadingContext();
        return current;
    }

    public EventBus bus() {
        return bus;
    }

    public <T> void registerExtensionPoint(final Class<T> point, final Supplier<T> extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> extension(final Class<T> point) {
        return Optional.ofNullable(extensions.get(point)).map(supplier -> point.cast(supplier.get()));
    }
}
