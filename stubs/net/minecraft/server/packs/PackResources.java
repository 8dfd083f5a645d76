// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;

/** One pack's resources. */
public interface PackResources extends AutoCloseable {
    /** Opens a file at the pack's root, or gives null when the pack has none of that name. */
    InputStream root(String name) throws IOException;

    @Override
    void close() throws IOException;
}
