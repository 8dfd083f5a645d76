// Stand-in for Forge, not the real one: Forge is served by no registry reached here.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;

public final class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    private FMLJavaModLoadingContext() {
    }

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    /** The event bus of the mod being loaded. */
    public EventBus getModEventBus() {
        return ModLoadingContext.get().bus();
    }
}
