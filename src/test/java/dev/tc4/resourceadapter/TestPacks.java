/*
 * Writes the small ZIP and folder packs that the tests read, from alternating name and content
 * strings. It also builds pack.mcmeta text and a ready format-1 pack whose texture the bundled
 * mapping moves to TARGET.
 */
package dev.tc4.resourceadapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the packs that the tests need; each string stands for its bytes in ISO-8859-1. */
final class TestPacks {
    static final String TEXTURE = "assets/thaumcraft/textures/items/thaumometer.png";
    /** Where the bundled mapping puts that texture. */
    static final String TARGET = "assets/thaumcraft/textures/item/thaumometer.png";
    /** The PNG signature followed by enough bytes to pass the converter's check. */
    static final String PNG = "\u0089PNG\r\n\u001a\n0123456789abcdef";

    private TestPacks() {
    }

    static String meta(final int format) {
        // meta(1) gives {"pack":{"pack_format":1,"description":"Old"}}.
        return "{\"pack\":{\"pack_format\":" + format + ",\"description\":\"Old\"}}";
    }

    /** A format-1 pack with a mapped texture, its animation sidecar and a readme. */
    static Path legacyZip(final Path file, final String png) throws IOException {
        // The texture bytes come from the caller, so tests can pass a broken image or change one
        // byte.
        return zip(file, "pack.mcmeta", meta(1), TEXTURE, png,
                TEXTURE + ".mcmeta", "{ \"animation\": { \"frametime\": 2 } }", "readme.txt", "by someone");
    }

    /** Writes a ZIP from name and content pairs. */
    static Path zip(final Path file, final String... entries) throws IOException {
        // Files.newOutputStream truncates an existing file, which lets PackConverterTest overwrite
        // its output; closing the stream writes the ZIP's central directory.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            // Names sit at even indexes and contents at odd ones; an odd count fails on the
            // missing content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return file;
    }

    /** Writes a folder from relative name and content pairs. */
    static Path folder(final Path root, final String... entries) throws IOException {
        for (int i = 0; i < entries.length; i += 2) {
            final Path file = root.resolve(entries[i]);
            // Nested names such as Inner/assets/x/a.png need their folders made first.
            Files.createDirectories(file.getParent());
            Files.write(file, entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
        }
        return root;
    }
}
