// Stand-in for Forge, not the real one: Forge is served by no registry reached here.
package net.minecraftforge.api.distmarker;

/**
 * Lacks Forge's isClient and isDedicatedServer helpers.
 */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
