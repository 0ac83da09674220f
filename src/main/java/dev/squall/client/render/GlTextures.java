package dev.squall.client.render;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;

/**
 * GL names of the textures the wet pass samples, unwrapped from the GPU backend's classes.
 */
public final class GlTextures {
    private GlTextures() {}

    /** GL name of a live texture, failing when it cannot be unwrapped to an OpenGL texture. */
    private static int name(GpuTexture texture) {
        // Unwraps through a public getRealTexture at most four levels deep. A texture still not GL
        // after that fails the cast below.
        for (int depth = 0; depth < 4 && !(texture instanceof GlTexture); depth++) { // unwrap via getRealTexture
            // A wrapper returning null ends the unwrapping.
            if (texture == null) {
                break;
            }
            try {
                texture = (GpuTexture) texture.getClass().getMethod("getRealTexture").invoke(texture);
            } catch (ReflectiveOperationException e) {
                // Reached when a wrapper has no public getRealTexture or the call throws.
                throw new IllegalStateException("not an OpenGL texture: " + texture.getClass().getName(), e);
            }
        }
        return ((GlTexture) texture).glId();
    }

    /** The main render target's color attachment. */
    public static int mainColor() {
        // Looked up on every call rather than cached.
        return name(Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture());
    }

    /** The main render target's depth attachment. */
    public static int mainDepth() {
        return name(Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture());
    }

    /** The block atlas. */
    public static int blockAtlas() {
        return name(
                Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTexture());
    }

    /** The level's lightmap texture. */
    public static int lightmap() {
        Minecraft mc = Minecraft.getInstance();
        return name(mc.gameRenderer.levelLightmap().texture());
    }
}
