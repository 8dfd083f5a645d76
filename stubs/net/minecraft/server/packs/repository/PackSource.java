// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.server.packs.repository;

/** Where a pack comes from; the stand-in knows one kind. */
public final class PackSource {
    public static final PackSource f_10527_ = new PackSource();

    private PackSource() {
    }
}
