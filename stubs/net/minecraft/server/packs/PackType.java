// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.server.packs;

/**
 * Without the game's directory names.
 */
public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
