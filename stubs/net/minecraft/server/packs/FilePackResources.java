// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A pack's resources read from a ZIP, opened when first read. */
public final class FilePackResources implements PackResources {
    private final File file;
    private ZipFile zip;

    /**
     * The id and builtin flag are ignored in this stub; the game keeps both.
     */
    public FilePackResources(final String id, final File file, final boolean builtin) {
        this.file = file;
    }

    @Override
    public InputStream root(final String name) throws IOException {
        if (zip == null) zip = new ZipFile(file);
        final ZipEntry entry = zip.getEntry(name);
        return entry == null ? null : zip.getInputStream(entry);
    }

    @Override
    public void close() throws IOException {
        if (zip != null) zip.close();
    }
}
