// Stand-in for the game's GameRenderer (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.GpuFormat;

/** The window's render target and the level's lightmap. */
public final class GameRenderer {
    /** 16 × 16: one texel per block light and sky light level. */
    private static final int LIGHTMAP_SIZE = 16;

    private final RenderTarget mainRenderTarget;
    private final GpuTextureView levelLightmap;

    /** A main target of the window's size, RGBA8 colour with depth. */
    public GameRenderer(int width, int height) {
        this.mainRenderTarget = new RenderTarget("Main", width, height, GpuFormat.RGBA8_UNORM, GpuFormat.DEPTH32_FLOAT);
        this.levelLightmap = new GpuTextureView(RenderSystem.getDevice()
                .createTexture("Lightmap", GpuFormat.RGBA8_UNORM, LIGHTMAP_SIZE, LIGHTMAP_SIZE));
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public GpuTextureView levelLightmap() {
        return levelLightmap;
    }
}
