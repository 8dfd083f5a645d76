// Stand-in for Forge, not the real one: Forge is served by no registry reached here.
package net.minecraftforge.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;

/** Fired once per pack type; the added sources go where the host says. */
public final class AddPackFindersEvent {
    private final PackType type;
    private final Consumer<RepositorySource> sources;

    /**
     * A plain class here; Forge's event extends Event and goes on the mod bus.
     */
    public AddPackFindersEvent(final PackType type, final Consumer<RepositorySource> sources) {
        this.type = type;
        this.sources = sources;
    }

    public PackType getPackType() {
        return type;
    }

    public void addRepositorySource(final RepositorySource source) {
        sources.accept(source);
    }
}
