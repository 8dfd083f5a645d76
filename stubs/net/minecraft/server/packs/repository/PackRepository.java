// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Holds the pack sources and the packs that they offered at the last refresh. */
public final class PackRepository {
    private final List<RepositorySource> sources = new ArrayList<>();
    private final Set<String> selected = new LinkedHashSet<>();
    private List<Pack> packs = List.of();

    public void addSource(final RepositorySource source) {
        sources.add(source);
    }

    /** Asks every source for its packs anew and keeps them in the order offered. */
    public void reload() {
        final List<Pack> offered = new ArrayList<>();
        for (RepositorySource source : sources) source.findPacks(offered::add);
        // Keeps offered order and duplicate ids here; the game maps packs by id, sorted.
        packs = List.copyOf(offered);
        selected.removeIf(id -> packs.stream().noneMatch(pack -> pack.id().equals(id)));
    }

    public List<Pack> packs() {
        return packs;
    }

    public void select(final String id) {
        if (packs.stream().anyMatch(pack -> pack.id().equals(id))) selected.add(id);
    }

    public List<String> selected() {
        return List.copyOf(selected);
    }
}
