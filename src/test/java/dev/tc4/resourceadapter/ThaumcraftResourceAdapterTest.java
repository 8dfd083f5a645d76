/*
 * Drives the mod end to end through the host. start sets the dist, makes a client on the temp
 * folder, constructs the mod, posts the client-resources finder event and refreshes once. The
 * tests then check the offered pack's id, its title and the converted ZIP in the cache, and that a
 * dedicated server gets nothing. They also check that PackInstaller reuses an unchanged conversion
 * and redoes a changed one, that one broken pack costs one warning without stopping the rest, and
 * that the config screen saves the selection and returns to its parent.
 */
package dev.tc4.resourceadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs, each through the mod as the host joins it. */
final class ThaumcraftResourceAdapterTest {
    /**
     * The id the mod gives the converted pack: its prefix, a slash and the source file name.
     */
    private static final String ID = "thaumcraftresourceadapter/Old.zip";

    @TempDir
    Path dir;

    /** Does the host's part: constructs the mod, posts the client pack finders and refreshes. */
    private Minecraft start(final Dist dist) {
        // Runs before each test's mod is made; dedicatedServerRegistersNothing expects no config
        // screen extension, which holds only if nothing registered in another test carries over.
        ModLoadingContext.begin();
        // Set before the mod is made and the event is posted; a dedicated server then gets neither
        // packs nor a config screen.
        FMLEnvironment.dist = dist;
        // The temp folder serves as the client's resource pack folder.
        final Minecraft client = new Minecraft(dir);
        new ThaumcraftResourceAdapter();
        post(PackType.CLIENT_RESOURCES, client.m_91099_()::addSource);
        // After this first refresh the converted pack is already in the cache, where the tests
        // look for it.
        client.m_91099_().reload();
        return client;
    }

    private static void post(final PackType type, final Consumer<RepositorySource> sources) {
        FMLJavaModLoadingContext.get().getModEventBus().post(new AddPackFindersEvent(type, sources));
    }

    @Test
    void clientOffersTheAdaptedLegacyPack() throws IOException {
        TestPacks.legacyZip(dir.resolve("Old.zip"), TestPacks.PNG);
        final Minecraft client = start(Dist.CLIENT);
        final List<RepositorySource> dataSources = new ArrayList<>();
        post(PackType.SERVER_DATA, dataSources::add);
        // The mod adds no source for data packs.
        assertEquals(List.of(), dataSources);

        final List<Pack> packs = client.m_91099_().packs();
        // Only the adapted pack is listed, under the mod's id, not the raw Old.zip.
        assertEquals(List.of(ID), packs.stream().map(Pack::id).toList());
        assertEquals("[TC 1.20.1] Old.zip", packs.get(0).title().toString());
        final Path output;
        // The cached name starts with tc-, the source name and a dash; the rest of the name is not
        // checked.
        try (Stream<Path> files = Files.list(dir.resolve(PackInstaller.CACHE))) {
            output = files.filter(file -> file.getFileName().toString().startsWith("tc-Old.zip-")).findFirst().orElseThrow();
        }
        try (ZipFile zip = new ZipFile(output.toFile())) {
            // The texture sits at its mapped place, the readme is kept under upstream/, and
            // pack.mcmeta now says format 15.
            assertNotNull(zip.getEntry(TestPacks.TARGET));
            assertNotNull(zip.getEntry("upstream/readme.txt"));
            assertTrue(new String(zip.getInputStream(zip.getEntry("pack.mcmeta")).readAllBytes(), StandardCharsets.UTF_8)
                    .contains("\"pack_format\":15"));
        }
        // A later refresh has no first discovery left to wait on, and scans again.
        client.m_91099_().reload();
        // Still one pack after the rescan, not two.
        assertEquals(1, client.m_91099_().packs().size());
    }

    @Test
    void dedicatedServerRegistersNothing() throws IOException {
        TestPacks.legacyZip(dir.resolve("Old.zip"), TestPacks.PNG);
        final Minecraft client = start(Dist.DEDICATED_SERVER);
        assertEquals(List.of(), client.m_91099_().packs());
        assertTrue(ModLoadingContext.get().extension(ConfigScreenFactory.class).isEmpty());
    }

    @Test
    void unchangedSourceIsReusedAndChangedSourceConvertsAgain() throws IOException {
        final Path source = TestPacks.legacyZip(dir.resolve("Old.zip"), TestPacks.PNG);
        final ResourceMapping mapping = ResourceMapping.bundled();
        // Each prepare uses a fresh installer, so the reuse seen the second time comes from the
        // files on disk.
        final PackInstaller.Result first = new PackInstaller(warning -> { }).prepare(dir, mapping).get(0);
        final PackInstaller.Result again = new PackInstaller(warning -> { }).prepare(dir, mapping).get(0);
        assertEquals(first.pack(), again.pack());
        assertTrue(!first.reused() && again.reused());

        // Rewrites only the texture's bytes, keeping the name and size.
        TestPacks.legacyZip(source, TestPacks.PNG.replace('0', '9'));
        final PackInstaller.Result changed = new PackInstaller(warning -> { }).prepare(dir, mapping).get(0);
        assertNotEquals(first.pack(), changed.pack());
        assertTrue(!changed.reused());
    }

    @Test
    void brokenPackIsSkippedWithOneWarningAndOthersLoad() throws IOException {
        TestPacks.legacyZip(dir.resolve("Old.zip"), TestPacks.PNG);
        Files.writeString(dir.resolve("Broken.zip"), "not a zip");
        // A format-15 folder is not legacy, so it yields neither a result nor a warning.
        TestPacks.folder(dir.resolve("Modern"), "pack.mcmeta", TestPacks.meta(15), TestPacks.TEXTURE, TestPacks.PNG);
        final List<String> warnings = new ArrayList<>();
        final PackInstaller installer = new PackInstaller(warnings::add);
        final List<PackInstaller.Result> results = installer.prepare(dir, ResourceMapping.bundled());
        assertEquals(List.of("Old.zip"), results.stream().map(PackInstaller.Result::source).toList());
        assertEquals(1, warnings.size());
        // The one warning names the broken archive, while Old.zip still comes through.
        assertTrue(warnings.get(0).startsWith("Skipping local resource pack 'Broken.zip': "), warnings.get(0));
        // A folder that does not exist gives an empty list.
        assertEquals(List.of(), installer.prepare(dir.resolve("missing"), ResourceMapping.bundled()));
    }

    @Test
    void configScreenStoresTheSelectionAndReturnsToTheParent() throws IOException {
        TestPacks.legacyZip(dir.resolve("Old.zip"), TestPacks.PNG);
        final Minecraft client = start(Dist.CLIENT);
        final Screen parent = new Screen(Component.m_237113_("Mods"));
        final PackSelectionScreen screen = (PackSelectionScreen) ModLoadingContext.get()
                .extension(ConfigScreenFactory.class).orElseThrow().screen().apply(client, parent);
        // The title is the translation key, because m_237115_ here reads a key as itself.
        assertEquals("resourcePack.title", screen.title().toString());
        screen.select(ID);
        // Closing stores the selection in the options and brings the parent back, as the next two
        // checks show.
        screen.close();
        assertEquals(List.of(ID), client.f_91066_.packs());
        assertSame(parent, client.screen());
    }
}
