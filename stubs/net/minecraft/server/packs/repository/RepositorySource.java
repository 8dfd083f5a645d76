// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Offers its packs to the repository on every refresh. */
@FunctionalInterface
public interface RepositorySource {
    void findPacks(Consumer<Pack> consumer);
}
