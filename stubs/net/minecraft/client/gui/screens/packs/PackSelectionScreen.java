// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.client.gui.screens.packs;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * The player selects packs of the repository here. The folder is where the real screen opens the
 * player's packs from; the stand-in has no such button.
 */
public final class PackSelectionScreen extends Screen {
    private final PackRepository repository;
    private final Consumer<PackRepository> output;

    public PackSelectionScreen(final PackRepository repository, final Consumer<PackRepository> output,
            final Path folder, final Component title) {
        super(title);
        this.repository = repository;
        this.output = output;
    }

    /**
     * The game's screen has no such method; players pick packs in its lists, which this stub
     * lacks.
     */
    public void select(final String id) {
        repository.select(id);
    }

    /** Closing the screen hands the repository with its selection on. */
    public void close() {
        output.accept(repository);
    }
}
