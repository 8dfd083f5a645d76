/*
 * Converts an indexed LegacyPack into a pack_format 15 ZIP in two steps. plan turns the mapping's
 * matching rules into target paths, bounds the declared sizes, hashes each source file and derives
 * a fingerprint. write then rereads, checks and normalizes those files and adds a fresh
 * pack.mcmeta and a manifest. valid compares an existing output with a Plan through that manifest,
 * so an earlier conversion can be checked against a new plan.
 */
package dev.tc4.resourceadapter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class PackConverter {
    static final String MANIFEST = "thaumcraftresourceadapter-manifest.json";
    /**
     * Written into both the manifest and the fingerprint, so changing it makes every earlier
     * output fail valid.
     */
    static final int FORMAT = 2;
    static final int MAX_ENTRY = 32 * 1024 * 1024;
    private static final int MAX_JSON = 4 * 1024 * 1024;
    private static final long MAX_OUTPUT = 512L * 1024 * 1024;
    private static final Gson JSON = new Gson();
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    private PackConverter() {
    }

    /**
     * files maps each output path to a source key in sorted order, inputHashes maps each source
     * key to its SHA-256 hex, and textures counts the matched rules.
     */
    record Plan(Map<String, String> files, Map<String, String> inputHashes, String fingerprint, int textures) {
    }

    static Plan plan(final LegacyPack source, final ResourceMapping mapping) throws IOException {
        final List<ResourceMapping.Rule> matches = mapping.matches(source.entries.keySet(), source.format);
        if (matches.isEmpty()) return null;
        final TreeMap<String, String> files = new TreeMap<>();
        for (ResourceMapping.Rule rule : matches) {
            files.put(rule.target(), rule.source());
            // A texture's sidecar follows its rule: for source assets/x/a.png, an indexed
            // assets/x/a.png.mcmeta is also written to target + ".mcmeta".
            final String sidecar = rule.source() + ".mcmeta";
            if (source.entries.containsKey(sidecar)) {
                files.put(rule.target() + ".mcmeta", sidecar);
            }
        }
        if (source.entries.containsKey("pack.png")) files.put("pack.png", "pack.png");
        for (final String name : source.entries.keySet()) {
            // Attribution files are carried over under upstream/, so license.txt becomes
            // upstream/license.txt.
            if (LegacyPack.attribution(name)) files.put("upstream/" + name, name);
        }
        long total = 0;
        for (final String name : files.values()) {
            final long size = source.entries.get(name).size();
            // Declared sizes are checked before anything is read; an unknown ZIP size of -1 fails
            // here, and a source used by several targets counts once per target.
            if (size < 0 || size > MAX_ENTRY || (total += size) > MAX_OUTPUT) {
                throw new IOException("Converted pack exceeds its size limit at " + name);
            }
        }
        final TreeMap<String, String> hashes = new TreeMap<>();
        // The TreeSet reads each distinct source once, in sorted order, so the hashes are built
        // the same way on every run.
        for (final String name : new TreeSet<>(files.values())) {
            hashes.put(name, sha256(read(source, name)));
        }
        // Fields go in a fixed order, each followed by a zero byte so adjacent strings cannot run
        // together: "ab","c" and "a","bc" give different digests. The result changes with the
        // converter format, the mapping, the pack's name, format or description, any target or
        // source path, or any source content.
        final MessageDigest digest = digest();
        update(digest, Integer.toString(FORMAT));
        update(digest, mapping.fingerprint());
        update(digest, source.name);
        update(digest, Integer.toString(source.format));
        update(digest, JSON.toJson(source.description));
        files.forEach((target, input) -> {
            update(digest, target);
            update(digest, input);
        });
        hashes.forEach((name, hash) -> {
            update(digest, name);
            update(digest, hash);
        });
        return new Plan(files, hashes, HexFormat.of().formatHex(digest.digest()), matches.size());
    }

    static void write(final Path output, final LegacyPack source, final Plan plan) throws IOException {
        final JsonObject manifest = new JsonObject();
        manifest.addProperty("format", FORMAT);
        manifest.addProperty("source", source.name);
        manifest.addProperty("sourcePackFormat", source.format);
        manifest.addProperty("fingerprint", plan.fingerprint());
        manifest.addProperty("textures", plan.textures());
        final JsonObject hashes = new JsonObject();
        long total = 0;
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(output))) {
            for (Map.Entry<String, String> pair : plan.files().entrySet()) {
                final String name = pair.getValue();
                byte[] bytes = read(source, name);
                // Each input is read again and compared with the hash taken in plan, so a file
                // that changed in between aborts the write instead of producing an output that no
                // longer matches its fingerprint.
                if (!sha256(bytes).equals(plan.inputHashes().get(name))) {
                    throw new IOException("Source changed during conversion: " + name);
                }
                if (name.endsWith(".png")) {
                    // 24 bytes covers the signature plus the first chunk's length, type, width and
                    // height; pack.png is checked as well, since its name ends in .png.
                    if (bytes.length < 24
                            || !Arrays.equals(bytes, 0, PNG_SIGNATURE.length, PNG_SIGNATURE, 0, PNG_SIGNATURE.length)) {
                        throw new IOException("Invalid PNG: " + name);
                    }
                } else if (name.endsWith(".mcmeta")) {
                    // Sidecars are re-serialized rather than copied, so their output hash differs
                    // from the input hash, which is why valid skips that comparison for .mcmeta
                    // inputs.
                    bytes = normalizeMetadata(bytes);
                }
                total += bytes.length;
                if (total > MAX_OUTPUT) throw new IOException("Converted pack exceeds its size limit");
                put(zip, pair.getKey(), bytes, hashes);
            }
            final JsonObject pack = new JsonObject();
            // The generated metadata always declares pack_format 15 and falls back to the source
            // file name when the legacy description is missing or JSON null.
            pack.addProperty("pack_format", 15);
            if (source.description != null && !source.description.isJsonNull()) {
                pack.add("description", source.description);
            } else {
                pack.addProperty("description", source.name);
            }
            final JsonObject metadata = new JsonObject();
            metadata.add("pack", pack);
            put(zip, "pack.mcmeta", utf8(JSON.toJson(metadata)), hashes);
            manifest.add("files", hashes);
            // The manifest is written last and is not listed in its own files map, which covers
            // every other entry, pack.mcmeta included.
            put(zip, MANIFEST, utf8(JSON.toJson(manifest)), null);
        }
    }

    private static byte[] read(final LegacyPack pack, final String name) throws IOException {
        return pack.entries.get(name).read(name.endsWith(".mcmeta") ? MAX_JSON : MAX_ENTRY);
    }

    private static byte[] normalizeMetadata(final byte[] bytes) throws IOException {
        try {
            final String text = new String(bytes, StandardCharsets.UTF_8);
            final JsonObject json = JsonParser.parseString(
                    text.startsWith("\uFEFF") ? text.substring(1) : text).getAsJsonObject();
            if (json.has("animation") && !json.get("animation").isJsonObject()) {
                throw new IllegalArgumentException();
            }
            return utf8(JSON.toJson(json));
        } catch (RuntimeException e) {
            throw new IOException("Invalid texture metadata", e);
        }
    }

    private static void put(
            final ZipOutputStream zip,
            final String name,
            final byte[] bytes,
            final JsonObject hashes) throws IOException {
        final ZipEntry entry = new ZipEntry(name);
        // A fixed timestamp keeps the archive bytes independent of when it was written.
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
        if (hashes != null) hashes.addProperty(name, sha256(bytes));
    }

    static boolean valid(final Path path, final Plan plan) {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return false;
        try (ZipFile zip = new ZipFile(path.toFile())) {
            final JsonObject manifest = JsonParser.parseString(new String(
                            read(zip, MANIFEST, MAX_JSON), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (manifest.get("format").getAsInt() != FORMAT
                    || !manifest.get("fingerprint").getAsString().equals(plan.fingerprint())
                    || manifest.get("textures").getAsInt() != plan.textures()) {
                return false;
            }
            final JsonObject hashes = manifest.getAsJsonObject("files");
            // The output holds each planned file plus pack.mcmeta and the manifest, while the
            // manifest lists all of these but itself: 3 planned files mean 5 entries and 4 hashes.
            if (zip.size() != plan.files().size() + 2
                    || hashes.size() != plan.files().size() + 1
                    || !hashes.has("pack.mcmeta")
                    || !hashes.keySet().containsAll(plan.files().keySet())) {
                return false;
            }
            long total = 0;
            for (Map.Entry<String, JsonElement> item : hashes.entrySet()) {
                final byte[] bytes = read(zip, item.getKey(), MAX_ENTRY);
                final String hash = sha256(bytes);
                final String input = plan.files().get(item.getKey());
                // Each listed entry must match its recorded hash, and a verbatim copy must also
                // match its source hash, so an edited texture invalidates the output. The running
                // total allows MAX_JSON beyond MAX_OUTPUT.
                if ((total += bytes.length) > MAX_OUTPUT + MAX_JSON || !hash.equals(item.getValue().getAsString())
                        || (input != null && !input.endsWith(".mcmeta") && !hash.equals(plan.inputHashes().get(input)))) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException error) {
            return false;
        }
    }

    private static byte[] read(final ZipFile zip, final String name, final int limit) throws IOException {
        final ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new IOException("Missing converted resource: " + name);
        return new LegacyPack.Entry(entry.getSize(), () -> zip.getInputStream(entry)).read(limit);
    }

    private static byte[] utf8(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void update(final MessageDigest digest, final String text) {
        digest.update(utf8(text));
        digest.update((byte) 0);
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this cannot happen in practice.
            throw new AssertionError(impossible);
        }
    }

    static String sha256(final byte[] bytes) {
        return HexFormat.of().formatHex(digest().digest(bytes));
    }
}
