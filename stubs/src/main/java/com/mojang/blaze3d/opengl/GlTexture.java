// Stand-in for the renderer's GlTexture (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.renderpearl.api.GpuFormat;

/** The texture the stand-in device creates, with its GL name. */
public final class GlTexture extends GpuTexture {
    private final int glId;

    public GlTexture(int glId, String label, GpuFormat format, int width, int height) {
        super(label, format, width, height);
        this.glId = glId;
    }

    public int glId() {
        return glId;
    }
}
