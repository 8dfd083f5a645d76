/*
 * Checks that LegacyPack.open finds the pack root in a ZIP or a folder and reads its format and
 * its lower-cased asset entries. It must give null when the root is ambiguous or the pack is not
 * legacy. It must throw on paths that escape the pack or that collide once lower-cased.
 */
package dev.tc4.resourceadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class LegacyPackTest {
    @TempDir
    Path dir;

    @Test
    void openFindsTheRootAndRefusesUnsafeOrAmbiguousPacks() throws IOException {
        // The wrapped metadata starts with a UTF-8 byte order mark.
        try (LegacyPack pack = LegacyPack.open(TestPacks.zip(dir.resolve("Wrapped.zip"),
                "Inner/pack.mcmeta", "\u00EF\u00BB\u00BF" + TestPacks.meta(3), "Inner/Assets/X/Old.PNG", TestPacks.PNG,
                "Other/pack.png", TestPacks.PNG))) {
            // The name is the archive's file name, not the Inner folder that holds pack.mcmeta.
            assertEquals("Wrapped.zip", pack.name);
            assertEquals(3, pack.format);
            // Assets/X/Old.PNG under the root becomes assets/x/old.png; Other/pack.png lies
            // outside Inner and pack.mcmeta is no resource, so neither is an entry.
            assertEquals(Set.of("assets/x/old.png"), pack.entries.keySet());
        }
        try (LegacyPack pack = LegacyPack.open(TestPacks.folder(dir.resolve("Folder"),
                "Inner/pack.mcmeta", TestPacks.meta(2), "Inner/assets/x/a.png", TestPacks.PNG, "Inner/notes.txt", ""))) {
            assertEquals("Folder", pack.name);
            // notes.txt sits outside assets, so only the texture is kept.
            assertEquals(Set.of("assets/x/a.png"), pack.entries.keySet());
        }
        // Two folders that each hold pack.mcmeta leave the root undecided, which gives null rather
        // than an exception.
        assertNull(LegacyPack.open(TestPacks.zip(dir.resolve("Two.zip"),
                "A/pack.mcmeta", TestPacks.meta(1), "B/pack.mcmeta", TestPacks.meta(1))));
        // A top-level pack with format 15 gives null as well.
        assertNull(LegacyPack.open(TestPacks.zip(dir.resolve("Modern.zip"), "pack.mcmeta", TestPacks.meta(15))));

        final IOException unsafe = assertThrows(IOException.class, () -> LegacyPack.open(TestPacks.zip(
                dir.resolve("Unsafe.zip"), "pack.mcmeta", TestPacks.meta(1), "../escape.txt", "")));
        assertTrue(unsafe.getMessage().startsWith("Unsafe archive path"), unsafe.getMessage());
        // A.png and a.png both lower-case to assets/x/a.png, so open refuses the pair.
        final IOException ambiguous = assertThrows(IOException.class, () -> LegacyPack.open(TestPacks.zip(
                dir.resolve("Case.zip"), "pack.mcmeta", TestPacks.meta(1),
                "assets/x/A.png", TestPacks.PNG, "assets/x/a.png", TestPacks.PNG)));
        assertTrue(ambiguous.getMessage().startsWith("Ambiguous resource path"), ambiguous.getMessage());
    }
}
