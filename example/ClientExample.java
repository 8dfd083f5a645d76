/*
 * Plays the host's part by hand on the resource pack folder named by the first argument. It makes
 * the client and constructs the mod, then posts the pack-finder event first for data packs and
 * then for client resources. It refreshes the repository twice, printing each pack's id, title and
 * description. Last it opens the mod's config screen over a parent, selects every offered pack,
 * closes the screen and prints the options' pack list and the screen left showing.
 */
import dev.tc4.resourceadapter.ThaumcraftResourceAdapter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Does the host's part on a resource pack folder, as Forge and the game would on a client. */
public final class ClientExample {
    private ClientExample() {
    }

    public static void main(final String[] args) {
        // Set before the mod is made; with Dist.DEDICATED_SERVER the tests see no pack source and
        // no config screen registered.
        FMLEnvironment.dist = Dist.CLIENT;
        final Minecraft client = new Minecraft(Path.of(args[0]));
        new ThaumcraftResourceAdapter();

        final List<RepositorySource> dataSources = new ArrayList<>();
        // The sources go into a throwaway list; the tests expect the mod to add none for data
        // packs, so this prints 0.
        FMLJavaModLoadingContext.get().getModEventBus().post(new AddPackFindersEvent(PackType.SERVER_DATA, dataSources::add));
        System.out.println("Data pack sources added: " + dataSources.size());
        final PackRepository repository = client.m_91099_();
        FMLJavaModLoadingContext.get().getModEventBus().post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, repository::addSource));

        // The second refresh scans the folder again and, as the tests check, still offers the same
        // single pack.
        for (int refresh = 1; refresh <= 2; refresh++) {
            repository.reload();
            System.out.println("Packs offered after refresh " + refresh + ":");
            for (Pack pack : repository.packs()) {
                System.out.println("  " + pack.id() + " | " + pack.title() + " | " + pack.description());
            }
        }

        final Screen parent = new Screen(Component.m_237113_("Mods"));
        // orElseThrow fails when the mod registered no config screen factory, as on a dedicated
        // server.
        final PackSelectionScreen screen = (PackSelectionScreen) ModLoadingContext.get()
                .extension(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow()
                .screen().apply(client, parent);
        client.m_91152_(screen);
        System.out.println("Config screen: " + screen.title());
        // The repository ignores ids it did not offer, so selecting every listed id selects them
        // all.
        repository.packs().forEach(pack -> screen.select(pack.id()));
        // Closing hands the repository to the screen's output; the tests show the options then
        // hold the selection and the parent shows again.
        screen.close();
        System.out.println("Options pack list: " + client.f_91066_.packs());
        System.out.println("Screen shown: " + client.screen().title());
    }
}
