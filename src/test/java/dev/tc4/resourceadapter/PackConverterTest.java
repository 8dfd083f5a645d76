/*
 * Converts a format-1 pack with the bundled mapping by planning and then writing it, and checks
 * that valid accepts the written ZIP. It checks that the texture's animation sidecar is written
 * compactly beside the mapped target. Changing one texture's bytes must make valid reject the
 * output, and write must refuse a texture without a PNG signature.
 */
package dev.tc4.resourceadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class PackConverterTest {
    @TempDir
    Path dir;

    @Test
    void writeRewritesMetadataRefusesBadImagesAndValidSeesChanges() throws IOException {
        final ResourceMapping mapping = ResourceMapping.bundled();
        final Path output = dir.resolve("out.zip");
        try (LegacyPack source = LegacyPack.open(TestPacks.legacyZip(dir.resolve("Old.zip"), TestPacks.PNG))) {
            final PackConverter.Plan plan = PackConverter.plan(source, mapping);
            PackConverter.write(output, source, plan);
            assertTrue(PackConverter.valid(output, plan));
            // The output is read back whole, and written again with other bytes for the texture alone.
            final List<String> entries = new ArrayList<>();
            try (ZipFile zip = new ZipFile(output.toFile())) {
                // legacyZip wrote the sidecar with spaces under the legacy texture name; it comes
                // back compact under TARGET plus .mcmeta.
                assertEquals("{\"animation\":{\"frametime\":2}}", new String(
                        zip.getInputStream(zip.getEntry(TestPacks.TARGET + ".mcmeta")).readAllBytes(), StandardCharsets.UTF_8));
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    entries.add(entry.getName());
                    // The replace turns the texture's 0123456789abcdef into 9123456789abcdef: same
                    // size, other bytes, so valid has to notice a change of content, not just of
                    // length.
                    entries.add(entry.getName().equals(TestPacks.TARGET) ? TestPacks.PNG.replace('0', '9')
                            : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1));
                }
            }
            // Overwrites out.zip with the same entry names in the same order.
            TestPacks.zip(output, entries.toArray(String[]::new));
            assertFalse(PackConverter.valid(output, plan));
        }
        // The same pack, except that the texture holds the text not a png.
        try (LegacyPack source = LegacyPack.open(TestPacks.legacyZip(dir.resolve("Bad.zip"), "not a png"))) {
            final IOException invalid = assertThrows(IOException.class,
                    () -> PackConverter.write(dir.resolve("bad-out.zip"), source, PackConverter.plan(source, mapping)));
            assertTrue(invalid.getMessage().startsWith("Invalid PNG"), invalid.getMessage());
        }
    }
}
