// Stand-in for Forge, not the real one: Forge is served by no registry reached here.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the host before it constructs any mod. */
    public static Dist dist;

    private FMLEnvironment() {
    }
}
