// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.client;

import java.util.List;

import net.minecraft.server.packs.repository.PackRepository;

/** The client's options; the stand-in keeps only the resource pack list. */
public final class Options {
    private List<String> packs = List.of();

    /** Takes the repository's selected packs as the options' pack list. */
    public void m_274546_(final PackRepository repository) {
        // The game also saves options and reloads resources here.
        packs = repository.selected();
    }

    public List<String> packs() {
        return packs;
    }
}
