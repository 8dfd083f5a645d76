// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A screen with a title; the stand-in draws nothing. */
public class Screen {
    private final Component title;

    /**
     * Concrete here; the game's Screen is abstract.
     */
    public Screen(final Component title) {
        this.title = title;
    }

    public Component title() {
        return title;
    }
}
