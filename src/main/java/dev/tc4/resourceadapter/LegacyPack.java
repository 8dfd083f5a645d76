/*
 * Reads a resource pack whose pack.mcmeta declares pack_format 1, 2 or 3, from a directory or a
 * ZIP archive, and indexes the files a conversion needs under lower-cased pack-relative keys. Both
 * layouts accept pack.mcmeta at the top level or inside exactly one wrapping folder, and files
 * outside that root are ignored. Each Entry pairs a declared size with a lazy opener, so a
 * ZIP-backed pack must stay open until close() is called.
 */
package dev.tc4.resourceadapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

final class LegacyPack implements Closeable {
    /**
     * Caps both the ZIP entry count and the number of files visited under assets, bounding the
     * work done on huge packs.
     */
    private static final int MAX_ENTRIES = 150_000;
    private static final int MAX_METADATA = 256 * 1024;

    final String name;
    final int format;
    final JsonElement description;
    /**
     * Only interesting files are kept, and keys are lower-cased, so lookups must use lower-case
     * paths.
     */
    final Map<String, Entry> entries = new HashMap<>();
    private final ZipFile zip;

    @FunctionalInterface
    interface Opener {
        InputStream open() throws IOException;
    }

    /**
     * For ZIP entries, size can be -1 when the length is unknown; that passes the first check, so
     * the stream read below is the limit that always applies.
     */
    record Entry(long size, Opener opener) {
        byte[] read(final int limit) throws IOException {
            if (size > limit) throw new IOException("Resource exceeds size limit (" + limit + " bytes)");
            try (InputStream in = opener.open()) {
                // Reading limit + 1 bytes detects overflow without buffering the whole stream:
                // with limit 262144, getting 262145 bytes proves the resource is too big even when
                // its declared size was wrong.
                final byte[] bytes = in.readNBytes(limit + 1);
                if (bytes.length > limit) {
                    throw new IOException("Resource exceeds size limit (" + limit + " bytes)");
                }
                return bytes;
            }
        }
    }

    private LegacyPack(final Path path, final int format, final JsonElement description, final ZipFile zip) {
        this.name = path.getFileName().toString();
        this.format = format;
        this.description = description;
        this.zip = zip;
    }

    static boolean candidate(final Path path) {
        // && binds tighter than ||, so this accepts any directory, or a regular file ending in
        // .zip; symbolic links are rejected either way.
        return Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                || Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    static LegacyPack open(final Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return directory(path);
        final ZipFile zip = openZip(path);
        // The ZipFile is closed on every exit except a successful return, where the pack takes
        // ownership because the entry openers read from it.
        boolean keepOpen = false;
        try {
            ZipEntry metadata = zip.getEntry("pack.mcmeta");
            if (metadata == null) {
                if (zip.size() > MAX_ENTRIES) throw new IOException("Too many ZIP entries");
                // Without a top-level pack.mcmeta, exactly one folder one level deep must hold
                // one; limit(2) stops as soon as a second match shows the layout is ambiguous, and
                // __MACOSX folders and unsafe names never count.
                final List<? extends ZipEntry> candidates = zip.stream()
                        .filter(e -> !e.isDirectory() && e.getName().matches("[^/]+/pack\\.mcmeta")
                                && !e.getName().startsWith("__MACOSX/") && ResourceMapping.safe(e.getName()))
                        .limit(2)
                        .toList();
                if (candidates.size() != 1) return null;
                metadata = candidates.get(0);
            }
            final LegacyPack pack = metadata(path, zipped(zip, metadata), zip);
            if (pack == null) return null;
            if (zip.size() > MAX_ENTRIES) throw new IOException("Too many ZIP entries");
            // root is the prefix up to and including the last slash: "Pack/pack.mcmeta" gives
            // "Pack/", while a top-level "pack.mcmeta" gives lastIndexOf -1 + 1 = 0, an empty root
            // that matches every entry.
            final String root = metadata.getName().substring(0, metadata.getName().lastIndexOf('/') + 1);
            final Enumeration<? extends ZipEntry> it = zip.entries();
            while (it.hasMoreElements()) {
                final ZipEntry entry = it.nextElement();
                if (!entry.isDirectory() && entry.getName().startsWith(root)) {
                    pack.index(entry.getName().substring(root.length()), zipped(zip, entry));
                }
            }
            keepOpen = true;
            return pack;
        } finally {
            if (!keepOpen) zip.close();
        }
    }

    private static ZipFile openZip(final Path path) throws IOException {
        try {
            return new ZipFile(path.toFile());
        } catch (ZipException invalid) {
            // A ZipException that mentions an entry name is retried with IBM437 name decoding
            // instead of the default UTF-8; any other failure propagates.
            if (invalid.getMessage() != null && invalid.getMessage().contains("entry name")) {
                return new ZipFile(path.toFile(), Charset.forName("IBM437"));
            }
            throw invalid;
        }
    }

    private static LegacyPack directory(final Path path) throws IOException {
        Path root = path;
        if (!Files.isRegularFile(root.resolve("pack.mcmeta"), LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> children = Files.list(path)) {
                final List<Path> wrapped = children
                        .filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)
                                && !p.getFileName().toString().equals("__MACOSX")
                                && Files.isRegularFile(p.resolve("pack.mcmeta"), LinkOption.NOFOLLOW_LINKS))
                        .limit(2)
                        .toList();
                if (wrapped.size() != 1) return null;
                root = wrapped.get(0);
            }
        }
        final LegacyPack pack = metadata(path, file(root.resolve("pack.mcmeta")), null);
        if (pack == null) return null;
        final Path packRoot = root;
        try (Stream<Path> children = Files.list(root)) {
            for (Iterator<Path> it = children.iterator(); it.hasNext(); ) {
                final Path child = it.next();
                final String name = child.getFileName().toString();
                // Top-level files are filtered by name, so only pack.png and attribution files are
                // indexed here; subdirectories other than assets are never read.
                if (Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)
                        && interesting(name.toLowerCase(Locale.ROOT))) {
                    pack.index(name, file(child));
                }
            }
        }
        final Path assets = root.resolve("assets");
        if (Files.isDirectory(assets, LinkOption.NOFOLLOW_LINKS)) {
            Files.walkFileTree(assets, new SimpleFileVisitor<>() {
                int visited;

                @Override
                public FileVisitResult visitFile(final Path child, final BasicFileAttributes attributes)
                        throws IOException {
                    if (++visited > MAX_ENTRIES) throw new IOException("Too many files in resource pack");
                    // The walk does not follow symbolic links, so a link's own attributes are not
                    // a regular file and it is skipped.
                    if (attributes.isRegularFile()) {
                        // Keys use '/' on every platform, so assets\mc\a.png on Windows becomes
                        // assets/mc/a.png and matches the form of ZIP entry names.
                        final String relative = packRoot.relativize(child).toString()
                                .replace(child.getFileSystem().getSeparator(), "/");
                        pack.index(relative, new Entry(attributes.size(),
                                () -> Files.newInputStream(child, LinkOption.NOFOLLOW_LINKS)));
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        return pack;
    }

    private static Entry file(final Path path) throws IOException {
        return new Entry(Files.size(path), () -> Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS));
    }

    private static Entry zipped(final ZipFile zip, final ZipEntry entry) {
        return new Entry(entry.getSize(), () -> zip.getInputStream(entry));
    }

    private static LegacyPack metadata(final Path path, final Entry entry, final ZipFile zip) throws IOException {
        try {
            final String text = new String(entry.read(MAX_METADATA), StandardCharsets.UTF_8);
            final JsonObject pack = JsonParser.parseString(
                            text.startsWith("\uFEFF") ? text.substring(1) : text).getAsJsonObject()
                    .getAsJsonObject("pack");
            // getAsString also accepts a JSON number, so 1 and "1" both pass; values such as 1.0
            // or 4 fail the pattern and yield null rather than an error.
            final String format = pack.get("pack_format").getAsString();
            if (!format.matches("[123]")) return null;
            return new LegacyPack(path, Integer.parseInt(format), pack.get("description"), zip);
        } catch (RuntimeException e) {
            throw new IOException("Invalid pack.mcmeta", e);
        }
    }

    private void index(final String relative, final Entry entry) throws IOException {
        final String key = relative.toLowerCase(Locale.ROOT);
        // Safety is checked on every path passed in, even ones later discarded, so one unsafe path
        // rejects the whole pack.
        if (!ResourceMapping.safe(relative)) throw new IOException("Unsafe archive path: " + relative);
        // Paths that differ only in case, such as A.png and a.png, share a key and make the pack
        // ambiguous.
        if (interesting(key) && entries.putIfAbsent(key, entry) != null) {
            throw new IOException("Ambiguous resource path: " + relative);
        }
    }

    private static boolean interesting(final String key) {
        if (key.startsWith("assets/")) return key.endsWith(".png") || key.endsWith(".png.mcmeta");
        return key.equals("pack.png") || attribution(key);
    }

    static boolean attribution(final String path) {
        // Matches top-level names only, such as licence, readme.md or notice.txt; callers pass
        // lower-cased names, so the pattern has no upper-case forms.
        return path.indexOf('/') < 0 && path.matches(
                "(?:licen[cs]e|credits|authors|copying|notice|readme)(?:\\.(?:md|txt))?");
    }

    @Override
    public void close() throws IOException {
        if (zip != null) zip.close();
    }
}
