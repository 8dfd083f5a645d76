/*
 * Adds converted legacy resource packs to the client pack list at startup and registers a config
 * screen that opens pack selection. When client-resource pack finders are gathered, it loads the
 * bundled mapping, lets PackInstaller prepare packs from the directory given by m_245161_, and
 * offers each result as a pack at the top. The first repository scan takes its results from a task
 * created when the event fires; any later scan reruns discovery directly.
 */
package dev.tc4.resourceadapter;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.ImmediateWindowHandler;

import org.slf4j.Logger;

final class ClientStartup {
    private static final Logger LOG = LogUtils.getLogger();

    private ClientStartup() {
    }

    static void register() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(ClientStartup::addPacks);
        // The selection callback passes the chosen packs to m_274546_ on f_91066_, then passes the
        // parent screen to m_91152_.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class, () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new PackSelectionScreen(mc.m_91099_(), packs -> {
            mc.f_91066_.m_274546_(packs);
            mc.m_91152_(parent);
        }, mc.m_245161_(), Component.m_237115_("resourcePack.title"))));
    }

    private static void addPacks(final AddPackFindersEvent event) {
        // The event fires once per pack type; returning early keeps the adapted packs out of every
        // type except client resources.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        final Path directory = Minecraft.m_91087_().m_245161_();
        final ResourceMapping mapping;
        try {
            // A bundled mapping that cannot be read is fatal here, unlike a failed directory scan.
            mapping = ResourceMapping.bundled();
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load bundled legacy texture mappings", error);
        }
        final PackInstaller installer = new PackInstaller(LOG::warn);
        final AtomicReference<StartupTask<List<PackInstaller.Result>>> first =
                new AtomicReference<>(new StartupTask<>(() -> discover(installer, directory, mapping)));
        event.addRepositorySource(consumer -> {
            // getAndSet(null) lets exactly one scan take the prepared task even if scans overlap;
            // every later scan finds null and runs discover again.
            final StartupTask<List<PackInstaller.Result>> initial = first.getAndSet(null);
            final List<PackInstaller.Result> results = initial == null
                    ? discover(installer, directory, mapping)
                    : initial.await(ImmediateWindowHandler::renderTick);
            for (PackInstaller.Result result : results) {
                final Pack pack = Pack.m_245429_(
                        result.id(),
                        Component.m_237113_("[TC 1.20.1] " + result.source()),
                        false,
                        id -> new FilePackResources(id, result.pack().toFile(), false),
                        PackType.CLIENT_RESOURCES,
                        Pack.Position.TOP,
                        PackSource.f_10527_);
                // A null from m_245429_ is dropped without logging.
                if (pack != null) {
                    consumer.accept(pack);
                }
                if (!result.reused()) {
                    LOG.info("Adapted '{}' ({} textures) to {}", result.source(), result.textures(), result.pack());
                }
            }
        });
    }

    private static List<PackInstaller.Result> discover(
            final PackInstaller installer,
            final Path directory,
            final ResourceMapping mapping) {
        try {
            return installer.prepare(directory, mapping);
        } catch (IOException error) {
            // A scan failure becomes a warning and an empty list, so startup continues with no
            // adapted packs.
            LOG.warn("Could not scan local resource pack directory {}", directory, error);
            return List.of();
        }
    }
}
