/*
 * Converts each candidate legacy pack in a directory into a pack under a hidden cache folder, and
 * returns one Result for each pack that was reused or built. prepare lists the candidates in
 * sorted order and loads the JSON ledger once. For each source it then either takes the fast path,
 * where the size, modification time and central-directory hash of both source and output match a
 * ledger row, or it opens, plans and installs the pack. The in-memory ledger, keyed by absolute
 * source path, lives as long as the instance and is saved only when a row was added. install
 * re-checks validity under a file lock in the cache and publishes each build by a move.
 */
package dev.tc4.resourceadapter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Converts and indexes all supported adapter inputs.
 *
 * <p>Startup first performs a cheap signature check: each source ZIP's size,
 * modification time and ZIP central-directory fingerprint must still match the
 * cached ledger row, which itself must point to an unmodified converted output.  A
 * hit therefore avoids both source parsing and full conversion validation.</p>
 */
final class PackInstaller {
    /**
     * Name of the cache folder created inside the scanned directory; prepare removes it from the
     * candidate list.
     */
    static final String CACHE = ".thaumcraftresourceadapter";
    private static final String INDEX_FILE = "index.json";
    /**
     * Stored in every ledger row and in the saved file; a row whose version differs never passes
     * the fast path, so changing this string sends every pack through install again.
     */
    private static final String ADAPTER_CACHE_VERSION = "2:1.2.0.1";
    private static final Gson JSON = new Gson();

    /**
     * reused is true when an existing output was returned without writing; id() prefixes the
     * source name, e.g. source "Foo" gives "thaumcraftresourceadapter/Foo".
     */
    record Result(String source, Path pack, int textures, boolean reused) {
        String id() { return "thaumcraftresourceadapter/" + source; }
    }

    /** One ledger row describing a source pack and its converted output. */
    private record IndexRecord(String sourceName, long sourceSize, long sourceMtimeNs,
            long sourceCdHash, String mappingFingerprint, String adapterVersion,
            String outputFileName, long outputSize, long outputMtimeNs, long outputCdHash,
            int textures) { }

    /**
     * Receives one message per failing pack; failures are reported here rather than thrown, so one
     * bad pack does not stop the others.
     */
    private final Consumer<String> warning;
    /** Absolute source path -> ledger row for the current process. */
    private final Map<String, IndexRecord> memoryCache = new ConcurrentHashMap<>();

    PackInstaller(Consumer<String> warning) { this.warning = warning; }

    /**
     * Returns an empty list when the path is not a directory or holds no candidates; otherwise an
     * immutable list in sorted path order, minus packs skipped because open or plan gave null or a
     * step threw.
     */
    List<Result> prepare(Path directory, ResourceMapping mapping) throws IOException {
        if (!Files.isDirectory(directory)) return List.of();
        Path cache = directory.resolve(CACHE);
        List<Path> packs;
        try (Stream<Path> stream = Files.list(directory)) {
            // The cache folder is excluded by equality so converted outputs are never read back as
            // sources; sorting keeps result order stable between runs.
            packs = stream.filter(path -> !path.equals(cache))
                .filter(LegacyPack::candidate)
                .sorted().toList();
        }
        if (packs.isEmpty()) return List.of();
        // Read only after candidates are found, so a directory without candidates never touches
        // the ledger.
        loadIndexIfPresent(cache);
        boolean indexChanged = false;
        ArrayList<Result> results = new ArrayList<>();
        String mappingFingerprint = mapping.fingerprint();
        for (Path path : packs) {
            try {
                // Fast path: regular file whose (size, mtime, CD hash) matches a
                // ledger row that itself matches a cached output - no parsing needed.
                boolean fastCandidate = Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS);
                BasicFileAttributes sourceAttrs = null;
                Long sourceCd = null;
                String sourceKey = null;
                // Links and other non-regular entries always take the slow path and are never
                // added to the ledger, because sourceAttrs stays null.
                if (fastCandidate) {
                    sourceAttrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    // The normalised absolute path is the ledger key, so the same file reached
                    // through different relative paths shares one row.
                    sourceKey = path.toAbsolutePath().normalize().toString();
                    IndexRecord hit = memoryCache.get(sourceKey);
                    // A different mapping or adapter version invalidates the ledger row.
                    if (hit != null && hit.sourceSize == sourceAttrs.size()
                            && hit.sourceMtimeNs == sourceAttrs.lastModifiedTime().to(TimeUnit.NANOSECONDS)
                            && hit.mappingFingerprint.equals(mappingFingerprint)
                            && hit.adapterVersion.equals(ADAPTER_CACHE_VERSION)) {
                        // The row stores only a file name, which is resolved against the current
                        // cache folder.
                        Path out = cache.resolve(hit.outputFileName);
                        if (Files.isRegularFile(out, LinkOption.NOFOLLOW_LINKS)) {
                            BasicFileAttributes outAttrs = Files.readAttributes(out, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                            // Size and nanosecond modification time must both equal the values
                            // recorded after the build; touching the output forces the slow path.
                            if (outAttrs.size() == hit.outputSize
                                    && outAttrs.lastModifiedTime().to(TimeUnit.NANOSECONDS) == hit.outputMtimeNs) {
                                // Everything else matched the ledger, so read both CD hashes;
                                // the source hash is kept for the slow path if they differ.
                                sourceCd = centralDirectoryHash(path);
                                Long outCd = centralDirectoryHash(out);
                                // A null hash means that ZIP could not be read, and the pack then
                                // falls through to the slow path.
                                if (sourceCd != null && outCd != null
                                        && sourceCd == hit.sourceCdHash
                                        && outCd == hit.outputCdHash) {
                                    // The row already matched, so nothing is recorded and
                                    // indexChanged stays as it was.
                                    results.add(new Result(hit.sourceName, out, hit.textures, true));
                                    continue;
                                }
                            }
                        }
                    }
                }
                // Slow path: open the source (parses entries) and let install() run its
                // own cache check / build.
                try (LegacyPack source = LegacyPack.open(path)) {
                    // A null pack or plan means the path is not convertible; it is skipped without
                    // a warning.
                    if (source == null) continue;
                    PackConverter.Plan plan = PackConverter.plan(source, mapping);
                    if (plan == null) continue;
                    // install can still reuse a valid output whose name carries the plan
                    // fingerprint, for example after the ledger file was lost.
                    Result result = install(cache, source, plan);
                    results.add(result);
                    // Record the source and output signatures in the ledger.
                    if (fastCandidate && sourceAttrs != null && Files.isRegularFile(result.pack(), LinkOption.NOFOLLOW_LINKS)) {
                        // Reuses a hash computed during a failed fast-path check instead of
                        // reading the source twice.
                        if (sourceCd == null) sourceCd = centralDirectoryHash(path);
                        Long outCd = centralDirectoryHash(result.pack());
                        if (sourceCd != null && outCd != null) {
                            BasicFileAttributes outAttrs = Files.readAttributes(result.pack(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                            // Replaces any stale row for this key so the next run can take the
                            // fast path.
                            memoryCache.put(sourceKey, new IndexRecord(source.name,
                                    sourceAttrs.size(), sourceAttrs.lastModifiedTime().to(TimeUnit.NANOSECONDS), sourceCd,
                                    mappingFingerprint, ADAPTER_CACHE_VERSION,
                                    result.pack().getFileName().toString(),
                                    outAttrs.size(), outAttrs.lastModifiedTime().to(TimeUnit.NANOSECONDS), outCd,
                                    plan.textures()));
                            indexChanged = true;
                        }
                    }
                }
            } catch (IOException | RuntimeException error) {
                // Catches I/O and runtime failures from attributes, hashing, parsing and
                // conversion; the pack is left out of the results.
                warning.accept("Skipping local resource pack '" + path.getFileName() + "': " + error.getMessage());
            }
        }
        // Skipped when no row changed or the cache folder does not exist, e.g. when every
        // candidate was unconvertible.
        if (indexChanged && Files.isDirectory(cache, LinkOption.NOFOLLOW_LINKS)) saveIndex(cache);
        return List.copyOf(results);
    }

    /**
     * FNV-1a style fingerprint of the ZIP central directory (entry names, sizes and CRCs).
     * Returns null when the archive cannot be read.
     */
    private static Long centralDirectoryHash(Path zipPath) {
        try (ZipFile zip = openZipForHeaders(zipPath)) {
            // Each entry folds in every UTF-16 character of its name, then size, compressed size
            // and CRC in iteration order; long overflow wraps silently, and values reported as -1
            // for unknown fields are mixed in as they are.
            long hash = 0xcbf29ce484222325L;
            int count = 0;
            Enumeration<? extends ZipEntry> it = zip.entries();
            while (it.hasMoreElements()) {
                ZipEntry entry = it.nextElement();
                count++;
                String name = entry.getName();
                for (int i = 0; i < name.length(); i++) hash = (hash ^ name.charAt(i)) * 0x100000001b3L;
                hash = (hash ^ entry.getSize()) * 0x100000001b3L;
                hash = (hash ^ entry.getCompressedSize()) * 0x100000001b3L;
                hash = (hash ^ entry.getCrc()) * 0x100000001b3L;
            }
            // The entry count is mixed in last, so an archive with no entries still yields a
            // non-null hash.
            return (hash ^ count) * 0x100000001b3L;
        } catch (IOException | RuntimeException ignored) { return null; }
    }

    private static ZipFile openZipForHeaders(Path path) throws IOException {
        try { return new ZipFile(path.toFile()); }
        // Use one deterministic byte-to-character mapping when a permissive local pack
        // contains a malformed entry name; this only fingerprints central-directory fields.
        catch (ZipException invalid) {
            // Only an entry-name error retries with a fixed single-byte charset that decodes any
            // byte; other ZIP errors propagate and make the hash null.
            if (invalid.getMessage() != null && invalid.getMessage().contains("entry name")) {
                return new ZipFile(path.toFile(), Charset.forName("IBM437"));
            }
            throw invalid;
        }
    }

    /** Best-effort: unreadable, truncated or incomplete ledgers are ignored. */
    private void loadIndexIfPresent(Path cache) {
        Path file = cache.resolve(INDEX_FILE);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            // A parse failure, a non-object root or a wrongly typed field aborts the rest of the
            // load, keeping any rows added before it.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject entries = root.getAsJsonObject("entries");
            if (entries == null) return;
            for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                IndexRecord rec = JSON.fromJson(e.getValue(), IndexRecord.class);
                // Rows without these strings are dropped because the fast path calls equals and
                // resolve on them.
                if (rec == null || rec.outputFileName == null || rec.mappingFingerprint == null
                        || rec.adapterVersion == null) continue;
                // Do not trust a persisted row over the fresher in-memory one.
                memoryCache.putIfAbsent(e.getKey(), rec);
            }
        } catch (IOException | RuntimeException ignored) { /* stale/corrupt ledger ignored */ }
    }

    /** Writes the current memory ledger scoped to the pack directory holding the cache. */
    private void saveIndex(Path cache) {
        Path file = cache.resolve(INDEX_FILE);
        // Only rows whose key starts with the parent directory's path are written, so rows
        // gathered for other directories in this process stay out; a cache with no parent writes
        // every row.
        String cacheAbs = cache.getParent() == null ? "" : cache.getParent().toAbsolutePath().normalize().toString();
        JsonObject entries = new JsonObject();
        for (Map.Entry<String, IndexRecord> e : memoryCache.entrySet()) {
            if (cacheAbs.isEmpty() || e.getKey().startsWith(cacheAbs)) {
                entries.add(e.getKey(), JSON.toJsonTree(e.getValue()));
            }
        }
        JsonObject root = new JsonObject();
        // Loading ignores this top-level version; each row's adapterVersion is what the fast path
        // checks.
        root.addProperty("version", ADAPTER_CACHE_VERSION);
        root.add("entries", entries);
        try {
            // The temp file sits in the same folder so the move can replace the ledger in one
            // step, falling back to a plain replace when an atomic move is unsupported.
            Path temp = Files.createTempFile(cache, ".index-", ".tmp");
            try {
                Files.writeString(temp, JSON.toJson(root), StandardCharsets.UTF_8);
                try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
            } finally { Files.deleteIfExists(temp); }
        } catch (IOException ignored) { /* best-effort cache */ }
    }

    private Result install(Path cache, LegacyPack source, PackConverter.Plan plan) throws IOException {
        Files.createDirectories(cache);
        // The check without following links rejects a cache folder that is a symbolic link.
        if (!Files.isDirectory(cache, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Invalid adapter cache directory");
        }
        // Each run of characters other than letters, digits, dot, underscore or hyphen becomes one
        // underscore, and the result is cut to 40 characters, e.g. "My Pack!" gives
        // "tc-My_Pack_-<fingerprint>.zip".
        String name = source.name.replaceAll("[^\\p{L}\\p{N}._-]+", "_");
        if (name.length() > 40) name = name.substring(0, 40);
        Path output = cache.resolve("tc-" + name + "-" + plan.fingerprint() + ".zip");
        // This unlocked check lets a warm cache return without waiting on other launches.
        if (PackConverter.valid(output, plan)) return new Result(source.name, output, plan.textures(), true);
        try (FileChannel lock = FileChannel.open(cache.resolve("conversion.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
             FileLock ignored = acquire(lock)) {
            if (Files.isSymbolicLink(output)) throw new IOException("Invalid cache entry: " + output);
            // Re-checked under the lock because another process may have built the same output
            // while this one waited.
            if (PackConverter.valid(output, plan)) return new Result(source.name, output, plan.textures(), true);
            // The temp file lives in the cache folder, and the output is replaced only after the
            // written temp file passes validation.
            Path temp = Files.createTempFile(cache, ".converting-", ".tmp");
            try {
                PackConverter.write(temp, source, plan);
                if (!PackConverter.valid(temp, plan)) {
                    throw new IOException("Generated resource pack failed verification");
                }
                Files.move(temp, output, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally { Files.deleteIfExists(temp); }
        }
        // reused is false because this call wrote the output.
        return new Result(source.name, output, plan.textures(), false);
    }

    /** Prevents concurrent launches from overwriting one another's output. */
    private static FileLock acquire(FileChannel channel) throws IOException {
        // Polls tryLock every 50 ms for up to three minutes; an OverlappingFileLockException,
        // raised when this JVM already holds the lock, is treated like a busy lock.
        long deadline = System.nanoTime() + Duration.ofMinutes(3).toNanos();
        do {
            try {
                FileLock lock = channel.tryLock();
                if (lock != null) return lock;
            } catch (OverlappingFileLockException ignored) { }
            try { Thread.sleep(50L); }
            catch (InterruptedException interrupted) {
                // The interrupt flag is restored before failing; prepare reports the IOException
                // as a warning for that pack.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted waiting for the adapter cache", interrupted);
            }
        } while (System.nanoTime() < deadline);
        throw new IOException("Timed out waiting for the adapter cache");
    }
}
