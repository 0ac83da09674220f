// Stand-in for the game's TextureManager (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The textures by location, each made on first request. */
public final class TextureManager {
    /** Size of a texture that is not the block atlas. */
    private static final int TEXTURE_SIZE = 16;

    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    /** The block atlas for TextureAtlas.LOCATION_BLOCKS; any other location gets a 16 × 16 texture. */
    public AbstractTexture getTexture(Identifier location) {
        return textures.computeIfAbsent(location, id -> id.equals(TextureAtlas.LOCATION_BLOCKS)
                ? new TextureAtlas(id)
                : new AbstractTexture(RenderSystem.getDevice()
                        .createTexture(id.toString(), GpuFormat.RGBA8_UNORM, TEXTURE_SIZE, TEXTURE_SIZE)));
    }
}
