// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.network.chat;

/** A text shown to the player. */
public final class Component {
    private final String text;

    private Component(final String text) {
        this.text = text;
    }

    /** A literal text. */
    public static Component m_237113_(final String text) {
        return new Component(text);
    }

    /** A translated text; the stand-in has no language files, so it reads as its key. */
    public static Component m_237115_(final String key) {
        return new Component(key);
    }

    /**
     * Gives the bare text here; the game's Component toString does not.
     */
    @Override
    public String toString() {
        return text;
    }
}
