// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.client;

import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.packs.repository.PackRepository;

/** The running client, made by the host on its resource pack folder. */
public final class Minecraft {
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    private final PackRepository repository = new PackRepository();
    private final Path folder;
    private Screen screen;

    public Minecraft(final Path folder) {
        this.folder = folder;
        instance = this;
    }

    /** The running client. */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** The client's resource pack repository. */
    public PackRepository m_91099_() {
        return repository;
    }

    /** Shows a screen. */
    public void m_91152_(final Screen screen) {
        // Only stored here; the game's setScreen also calls removed on the old screen and init on
        // the new.
        this.screen = screen;
    }

    /** The resource pack folder. */
    public Path m_245161_() {
        return folder;
    }

    public Screen screen() {
        return screen;
    }
}
