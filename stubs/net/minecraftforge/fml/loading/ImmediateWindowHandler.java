// Stand-in for Forge, not the real one: Forge is served by no registry reached here.
package net.minecraftforge.fml.loading;

public final class ImmediateWindowHandler {
    private ImmediateWindowHandler() {
    }

    /** Draws one frame of the loading screen; the stand-in has no window, so there is nothing to draw. */
    public static void renderTick() {
    }
}
