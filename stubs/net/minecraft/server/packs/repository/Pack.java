// Stand-in for Minecraft, not the real one: the game cannot be run here.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A pack as the repository lists it. */
public final class Pack {
    public enum Position {
        TOP,
        BOTTOM
    }

    /** Opens the resources of the pack with the given id. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    private final String id;
    private final Component title;
    private final Component description;

    private Pack(final String id, final Component title, final Component description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    /**
     * Opens the pack's resources and reads its pack.mcmeta. Gives null when that file is missing,
     * unreadable or has no pack section, so such a pack is not listed. The stand-in's list keeps the
     * order in which packs are offered, so the position is not kept.
     */
    public static Pack m_245429_(final String id, final Component title, final boolean required,
            final ResourcesSupplier resources, final PackType type, final Position position, final PackSource source) {
        // Ignores required, type and source, and lists a pack section lacking pack_format, which
        // the game's metadata reader refuses.
        try (PackResources pack = resources.open(id); InputStream input = pack.root("pack.mcmeta")) {
            if (input == null) return null;
            final JsonObject metadata = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("pack");
            if (metadata == null) return null;
            final JsonElement description = metadata.get("description");
            return new Pack(id, title, Component.m_237113_(description == null ? ""
                    : description.isJsonPrimitive() ? description.getAsString() : description.toString()));
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    public String id() {
        return id;
    }

    public Component title() {
        return title;
    }

    public Component description() {
        return description;
    }
}
